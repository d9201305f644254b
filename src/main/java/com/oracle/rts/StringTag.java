/*
 * A tag that carries a string value. Adding it hands the tag name's native handle and the string
 * to the RTS; removing it passes only the handle.
 */
package com.oracle.rts;

//------------------------------------------------------------------------
// StringTag
//
// A tag that holds a string value.
//------------------------------------------------------------------------

class StringTag extends Tag<String> {

    String val;

    StringTag(TagName name, String val) {
        super(name, val);
        // Also held as original_value in Tag, which TagContext reads back. This copy is what is
        // sent to the RTS.
        this.val = val;
    }
    void rtsAddTag() {
        RTS.addStringTagJNI(name.tagNameNative, val);
    }

    void rtsRemoveTag() {
        RTS.removeStringTagJNI(name.tagNameNative);
    }
    
    public String toString() {
        return name + "->" + val;
    }

}
