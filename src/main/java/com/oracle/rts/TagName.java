/*
 * Names a tag and registers that name with the RTS at construction, keeping the returned native
 * handle that tags pass back to it. A class-wide counter, updated under the class lock, counts
 * every TagName built.
 */
package com.oracle.rts;

//------------------------------------------------------------------------
// TagName
//
// The name of a tag and its native handle.
//------------------------------------------------------------------------

class TagName {

    static int numTagNames = 0;

    String tagName;

    long tagNameNative;

    TagName(String tagName) {
        this.tagName = tagName;
        tagNameNative = RTS.getTagNameJNI(tagName);

        incNumTagNames();
    }

    public String toString() {
        return "Tag(" + tagName + ")";
    }

    synchronized static int getNumTagNames() {
        return numTagNames;
    }

    synchronized static void incNumTagNames() {
        numTagNames++;
    }
}
