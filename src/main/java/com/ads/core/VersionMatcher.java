/*
 * Picks an id for a numeric version from a comma list of "version:id" entries, where version is a
 * single number or an "a-b" range. An entry without a colon is a fallback, used only when no range
 * matches.
 */
package com.ads.core;

import java.util.ArrayList;
import java.util.List;

/**
 * 版本工具类
 */
public class VersionMatcher {
    /**
     * 解析ID集合
     */
    private List<VersionRange> parseRanges(String[] items){
        List<VersionRange> ranges = new ArrayList<>();
        if (items.length > 0) {
            for (String item : items) {
                if(item.trim().length()==0){
                    continue;
                }
                VersionRange range= parseRange(item.trim());
                ranges.add(range);
            }
        }
        return ranges;
    }

    /**
     * 解析ID对象
     */
    private VersionRange parseRange(String item){
        // "3-5:abc" gives range 3..5 with id abc, "7:x" gives 7..7, and "y" alone gives a fallback
        // with id y.
        String version = "";
        String id = "";
        int sep = item.indexOf(":");
        if (sep != -1) {
            version = item.substring(0, sep).trim();
            id = item.substring(sep + 1).trim();
        } else {
            id = item.trim();
        }

        // -1 at both ends marks an entry that has no version part.
        int start = -1;
        int end = -1;
        if (version.length() != 0) {
            String[] vs = version.split("-");
            // With more than two dash-separated parts only the first number is used, and a
            // non-numeric part makes Integer.valueOf throw.
            if (vs.length == 2) {
                start = Integer.valueOf(vs[0].trim());
                end = Integer.valueOf(vs[1].trim());
            } else {
                start = Integer.valueOf(vs[0].trim());
                end = Integer.valueOf(vs[0].trim());
            }
        }
        // Reversed bounds are swapped, so "5-3" matches exactly like "3-5".
        int min = start < end ? start : end;
        int max = start < end ? end : start;
        VersionRange range = new VersionRange();
        range.id = id;
        range.min = min;
        range.max = max;
        return range;
    }

    /**
     * 根据版本，获取ID
     */
    public String getIdForVersion(int version, String valStr){
        // The empty string is the result for null or blank config and whenever nothing matches.
        String id = "";
        // 没有设置，直接返回id
        if (valStr == null || valStr.trim().length() == 0) {
            return id;
        }

        // 解析
        List<VersionRange> map = parseRanges(valStr.split(","));
        System.out.println(map);
        // 匹配
        for (VersionRange item : map) {
            if (version >= item.min && version <= item.max) {
                return item.id;
            }
        }
        // Fallbacks are checked only after every range misses, so a fallback listed first does not
        // shadow later ranges.
        for (VersionRange item : map) {
            if (item.min == -1 && item.max == -1) {
                return item.id;
            }
        }
        return id;
    }

    private class VersionRange {
        public int min;
        public int max;
        public String id;
        @Override
        public String toString() {
            return "VersionId{" +
                    "max=" + max +
                    ", min=" + min +
                    ", id='" + id + '\'' +
                    '}';
        }
    }
}
