/*
 * Identifies a method by class, name and descriptor. Equality compares all three strings. The hash
 * comes from toString, which joins them with spaces, so equal objects hash equally and can serve
 * as map keys.
 */
package com.calrerex.coverage.utils;

public class CoverageMethod {
    public String className;
    public String methodName;
    public String desc;

    /**
     * desc, the method descriptor, tells overloads apart.
     */
    public CoverageMethod(String className, String methodName, String desc) {
        this.className = className;
        this.methodName = methodName;
        this.desc = desc;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        // MappingIdGen hashes this exact string into the method's id, so changing its format
        // changes every id.
        return className + " " + methodName + " " + desc;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CoverageMethod))
            return false;
        CoverageMethod m = (CoverageMethod) o;
        return m.className.equals(className) && m.methodName.equals(methodName) && m.desc.equals(desc);
    }
}
