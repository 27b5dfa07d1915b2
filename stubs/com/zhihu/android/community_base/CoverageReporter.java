// Stand-in for the reporter of the app that uses the plugin: prints each id.
package com.zhihu.android.community_base;

public class CoverageReporter {
    public static void Report(String id) {
        System.out.println(id);
    }
}
