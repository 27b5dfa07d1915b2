// Stand-in for the app's reporter: prints each id.
package com.zhihu.android.community_base;

public class CoverageReporter {
    public static void Report(String id) {
        System.out.println(id);
    }
}
