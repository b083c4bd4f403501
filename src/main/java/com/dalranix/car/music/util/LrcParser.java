/*
 * Turns LRC lyric text into a time-ordered list of LyricLine entries and finds the entry that is
 * current for a playback position. parse converts each line's time tags to milliseconds and pairs
 * every tag with the text after the last tag. getLineIndexForTime scans that sorted list, so it
 * depends on parse's ordering.
 */
package com.dalranix.car.music.util;

import com.dalranix.car.music.model.LyricLine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 解析标准 .lrc 歌词文件的工具类
 */
public class LrcParser {

    /**
     * 解析 LRC 歌词文本
     * @param lrcContent 完整的 LRC 格式歌词文本
     * @return 排序后的 LyricLine 对象列表
     */
    public static List<LyricLine> parse(String lrcContent) {
        List<LyricLine> lineList = new ArrayList<>();
        // Null or blank input yields an empty list rather than null.
        if (lrcContent == null || lrcContent.trim().isEmpty()) {
            return lineList;
        }

        // 按行切分
        String[] lines = lrcContent.split("\\r?\\n");
        
        // 匹配时间格式: [mm:ss.xx] 或 [mm:ss.xxx] 或 [mm:ss:xx]
        Pattern timePattern = Pattern.compile("\\[(\\d{2}):(\\d{2})(?:[\\.:](\\d{2,3}))?\\]");

        // A tag needs exactly two digits each for minutes and seconds. Lines without such a tag,
        // such as [ar:...] metadata, are dropped.
        for (String line : lines) {
            line = line.trim();
            Matcher matcher = timePattern.matcher(line);
            
            List<Long> timestamps = new ArrayList<>();
            int textStartIndex = 0;
            
            // 寻找这一行中所有的时间戳标签（一句歌词可以有重复时间标签）
            while (matcher.find()) {
                // find scans the whole line, so every tag adds a timestamp and textStartIndex ends
                // just past the last tag. For [00:10.00][00:20.00]Hello, both 10000 and 20000 map
                // to Hello.
                try {
                    long minutes = Long.parseLong(matcher.group(1));
                    long seconds = Long.parseLong(matcher.group(2));
                    long milliseconds = 0;
                    
                    String fraction = matcher.group(3);
                    if (fraction != null) {
                        // Two digits are hundredths and three are milliseconds. [01:02.50] gives
                        // 60000 + 2000 + 500 = 62500, the same as [01:02.500].
                        milliseconds = Long.parseLong(fraction);
                        // 如果只有两位小数如 .50，则视为 500ms
                        if (fraction.length() == 2) {
                            milliseconds *= 10;
                        }
                    }
                    
                    long totalMs = (minutes * 60 * 1000) + (seconds * 1000) + milliseconds;
                    timestamps.add(totalMs);
                    textStartIndex = matcher.end();
                } catch (NumberFormatException ignored) {
                }
            }
            
            // 如果找到了有效时间标签，取标签后的文本
            if (!timestamps.isEmpty()) {
                // A tag with no text after it still produces an entry, with empty text.
                String text = line.substring(textStartIndex).trim();
                for (long time : timestamps) {
                    lineList.add(new LyricLine(time, text));
                }
            }
        }

        // 按照时间顺序排序
        Collections.sort(lineList);
        return lineList;
    }

    /**
     * 寻找当前时间对应的正在播放的歌词行索引
     */
    public static int getLineIndexForTime(List<LyricLine> lines, long currentTimeMs) {
        if (lines == null || lines.isEmpty()) {
            return -1;
        }
        // 如果当前时间比第一行时间还早，返回 0
        if (currentTimeMs < lines.get(0).getTime()) {
            return 0;
        }
        // Returns the line just before the first one that starts later than the current time. With
        // times 1000, 5000 and 9000, a time of 6000 gives 1 and 12000 falls through to give 2.
        for (int i = 0; i < lines.size(); i++) {
            if (currentTimeMs < lines.get(i).getTime()) {
                return i - 1;
            }
        }
        return lines.size() - 1;
    }
}
