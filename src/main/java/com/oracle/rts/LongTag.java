/*
 * A tag that carries an extra long value, registered with or removed from the native runtime under
 * the tag name's native handle.
 */
package com.oracle.rts;

class LongTag<T> extends Tag<T> {
   long val;
   LongTag( TagName name,T  v,long newVal){
      super(name,v);
      this.val = newVal;
      
   }
   @Override void rtsAddTag(){
      RTS.addLongTagJNI(name.tagNameNative,val);
   }
   @Override void  rtsRemoveTag(){
      RTS.removeLongTagJNI(name.tagNameNative);
   }
   public String toString(){
      return name+"->"+original_value+"("+val+")";
   }
}
