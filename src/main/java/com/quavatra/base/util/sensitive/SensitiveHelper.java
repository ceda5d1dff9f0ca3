/*
 * Masks sensitive words by walking a character trie built from a word list in assets. Loading
 * swaps in the whole trie at once through a volatile reference, so scanning threads see either the
 * old map or the complete new one, never a half-built one. getSensitiveWordsFile() preloads in the
 * background. If scanSensitiveWord() runs first and finds the trie empty, it loads synchronously
 * on the caller's thread.
 */
package com.quavatra.base.util.sensitive;

import com.quavatra.base.BaseApplication;
import com.quavatra.base.util.ThreadPool;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * 敏感词过滤：从 assets 中的词库文件（每行一个词）建立查找树，把文本里出现的敏感词替换为“*”。
 */
public class SensitiveHelper {

    public static final String WORDS_FILE = "sensitive_words.txt";

    /**
     * Key marking that the path from the root to this node spells a complete word. It is a String,
     * so it never collides with the Character keys.
     */
    private static final String END_FLAG = "isEnd";

    private static volatile Map<Object, Object> wordMap = new HashMap<>();

    /**
     * 在后台读入词库
     */
    public static void getSensitiveWordsFile() {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                loadWords();
            }
        });
    }

    /**
     * Synchronized so concurrent loads run one after another. If opening or reading fails, wordMap
     * keeps its previous contents. On a first failure, or with an empty file, it stays empty, so
     * every scan tries loading again.
     */
    private static synchronized void loadWords() {
        Map<Object, Object> map = new HashMap<>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    BaseApplication.applicationContext.getAssets().open(WORDS_FILE), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                String word = line.trim();
                if (word.length() > 0) {
                    addWord(map, word);
                }
            }
            wordMap = map;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void addWord(Map<Object, Object> map, String word) {
        Map<Object, Object> node = map;
        for (int i = 0; i < word.length(); i++) {
            // Each character is one trie level. E.g. adding "ab" and then "abc" shares the a→b
            // path and sets the end flag on both the b node and the c node.
            Character c = word.charAt(i);
            Map<Object, Object> next = (Map<Object, Object>) node.get(c);
            if (next == null) {
                next = new HashMap<>();
                node.put(c, next);
            }
            node = next;
        }
        node.put(END_FLAG, Boolean.TRUE);
    }

    /**
     * 返回把敏感词换成同样长度“*”之后的文本（最长匹配）
     */
    public static String scanSensitiveWord(String text) {
        if (text == null || text.length() == 0) {
            return text;
        }
        // Loading here blocks the calling thread while the assets file is read.
        if (wordMap.isEmpty()) {
            loadWords();
        }
        StringBuilder result = new StringBuilder(text);
        int i = 0;
        while (i < text.length()) {
            // Scanning resumes after a masked word, so overlapping words are not rescanned. E.g.
            // the words "ab" and "bc" applied to "abc" give "**c".
            int length = matchLength(text, i);
            if (length > 0) {
                for (int j = i; j < i + length; j++) {
                    result.setCharAt(j, '*');
                }
                i += length;
            } else {
                i++;
            }
        }
        return result.toString();
    }

    @SuppressWarnings("unchecked")
    private static int matchLength(String text, int begin) {
        // Keeps walking past an end flag to find the longest word, and the last end seen is kept.
        // With "ab" and "abc" in the list, "abcd" matches 3 and "abx" still matches 2.
        Map<Object, Object> node = wordMap;
        int matched = 0;
        for (int i = begin; i < text.length(); i++) {
            node = (Map<Object, Object>) node.get(text.charAt(i));
            if (node == null) {
                break;
            }
            if (node.containsKey(END_FLAG)) {
                matched = i - begin + 1;
            }
        }
        return matched;
    }
}
