/*
 * Owns one native system profile region, which the constructor creates from a name. toLong exposes
 * the handle, for example to TagContext's allocation tags. dispose frees the region and resets the
 * handle to zero, so later use trips the assertions.
 */
package com.oracle.rts;

/**
 * The <code>SystemProfileRegion</code> class wraps around a native system profile region. 
 *
 */
public class SystemProfileRegion implements Allocation {
    
    public SystemProfileRegion(String s) {
        nativeSystemProfileRegion = RTS.profileSytemProfileRegionNewJNI(s);
        assert(nativeSystemProfileRegion!=0);
    }
    
    public void dispose() {
        assert(nativeSystemProfileRegion != 0);
        RTS.profileSytemProfileRegionDeleteJNI(nativeSystemProfileRegion);
        nativeSystemProfileRegion = 0;
    }
 
    @Override
    public long toLong(){ 
        assert(nativeSystemProfileRegion!=0);
        return nativeSystemProfileRegion;
    }
    
    private long nativeSystemProfileRegion;
}
