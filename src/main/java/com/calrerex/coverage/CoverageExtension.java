/*
 * Plain holder for settings: a string list, empty by default, and a flag defaulting to true.
 */
package com.calrerex.coverage;

import java.util.ArrayList;
import java.util.List;

public class CoverageExtension {
    public List<String> whiteList = new ArrayList<>();
    public boolean clinitOnly = true;
}
