package com.oracle.rts;

//------------------------------------------------------------------------
// Tag
//
// A tag holds information about the tag: tag type and tag value.
//------------------------------------------------------------------------

abstract class Tag<T> {

    /**
     * Tags are matched by reference in TagContext, so each kind of tag must share one TagName
     * instance.
     */
    TagName name;

    T original_value;

    Tag(TagName name, T original_value) {
        this.name = name;
        this.original_value = original_value;
    }

    abstract void rtsAddTag();

    abstract void rtsRemoveTag();
}
