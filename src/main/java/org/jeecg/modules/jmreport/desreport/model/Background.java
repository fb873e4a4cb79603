/*
 * Holds a report background image setting (a path, width, height, a repeat string and a backend
 * flag), filled either through setters or from a fastjson object. The JSON constructor copies four
 * keys as they are, so an absent key leaves its field null. The two-argument constructor runs that
 * one first and then replaces the backend flag. Equality and hashing cover all five fields, so two
 * instances read from the same JSON with the same flag compare equal.
 */
package org.jeecg.modules.jmreport.desreport.model;

import com.alibaba.fastjson.JSONObject;

public class Background {
    private String path;
    private Integer width;
    private Integer height;
    private boolean backend;
    private String repeat;
    public Background() {
    }

    /**
     * fastjson returns null for an absent key, and width and height are boxed Integers, so a
     * missing size stays null instead of failing. The backend flag is not read from the JSON and
     * is always reset to false here.
     */
    public Background(JSONObject jObject) {
        path = jObject.getString("path");
        width = jObject.getInteger("width");
        height = jObject.getInteger("height");
        repeat = jObject.getString("repeat");
        backend = false;
    }

    /**
     * The delegation must come first because the one-argument constructor sets backend to false;
     * assigning the flag afterwards is what keeps the caller's value.
     */
    public Background(JSONObject jObject, boolean isBackend) {
        this(jObject);
        this.backend = isBackend;
    }
    public String getPath() {
        return path;
    }
    public Integer getWidth() {
        return width;
    }
    public Integer getHeight() {
        return height;
    }

    public boolean isBackend() {
        return backend;
    }

    public String getRepeat() {
        return repeat;
    }
    public void setPath(String path) {
        this.path = path;
    }
    public void setWidth(Integer width) {
        this.width = width;
    }
    public void setHeight(Integer height) {
        this.height = height;
    }
    public void setBackend(boolean isBackend) {
        this.backend = isBackend;
    }
    public void setRepeat(String repeat) {
        this.repeat = repeat;
    }
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof Background)) return false;
        final Background other = (Background)o;
        // A subclass that overrides canEqual can refuse equality with a plain Background, which
        // keeps equals symmetric in both directions.
        if (!other.canEqual((Object)this)) return false;
        if (this.isBackend() != other.isBackend()) return false;
        final Object this$width = this.getWidth();
        final Object other$width = other.getWidth();
        if (this$width == null ? other$width != null : !this$width.equals(other$width)) return false;
        final Object this$height = this.getHeight();
        final Object other$height = other.getHeight();
        if (this$height == null ? other$height != null : !this$height.equals(other$height)) return false;
        final Object this$path = this.getPath();
        final Object other$path = other.getPath();
        if (this$path == null ? other$path != null : !this$path.equals(other$path)) return false;
        final Object this$repeat = this.getRepeat();
        final Object other$repeat = other.getRepeat();
        if (this$repeat == null ? other$repeat != null : !this$repeat.equals(other$repeat)) return false;
        return true;
    }
    protected boolean canEqual(final Object other) {
        return other instanceof Background;
    }
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // true and false add 79 and 97, and a null field adds 43. The same fields feed equals, so
        // equal objects hash alike, but since every field is mutable, changing one while the
        // object sits in a hash-based collection leaves it filed under the old hash.
        result = result * PRIME + (this.isBackend() ? 79 : 97);
        final Object $width = this.getWidth();
        result = result * PRIME + ($width == null ? 43 : $width.hashCode());
        final Object $height = this.getHeight();
        result = result * PRIME + ($height == null ? 43 : $height.hashCode());
        final Object $path = this.getPath();
        result = result * PRIME + ($path == null ? 43 : $path.hashCode());
        final Object $repeat = this.getRepeat();
        result = result * PRIME + ($repeat == null ? 43 : $repeat.hashCode());
        return result;
    }
    public String toString() {
        return "Background(path=" + this.getPath() + ", width=" + this.getWidth() + ", height=" + this.getHeight() + ", isBackend=" + this.isBackend() + ", repeat=" + this.getRepeat() + ")";
    }
}
