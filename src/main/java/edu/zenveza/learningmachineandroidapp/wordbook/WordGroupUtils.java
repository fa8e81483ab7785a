/*
 * Static arithmetic helpers: one splits a word count into groups of five and four, and the other
 * pairs each multiple of five with the word count divided by it, rounded up.
 */
package edu.zenveza.learningmachineandroidapp.wordbook;

import java.util.ArrayList;
import java.util.List;

public class WordGroupUtils {
    //分组
    public static List<Integer> getGroupList(int wordCount) {
        List<Integer> groupList = new ArrayList<>();
        int groupSize = 5;

        if (wordCount <= groupSize) {
            groupList.add(groupSize);
        } else {
            int remainder = wordCount % groupSize;
            if (remainder == 0) {
                for (int i = 0; i < wordCount / groupSize; i++) {
                    groupList.add(groupSize);
                }
            } else {
                for (int i = 0; i < remainder; i++) {
                    groupList.add(groupSize);
                }
                for (int i = remainder; i < wordCount / groupSize + 1; i++) {
                    groupList.add(groupSize - 1);
                }
            }

        }


        return groupList;
    }

    public static List<int[]> getWordDayNum(int wordNum) {
        List<int[]> mWordDayNums = new ArrayList<>();
        // Continues while the previous multiple is within wordNum; for example, 12 gives {5,3},
        // {10,2} and {15,1}, and 0 gives only {5,0}.
        for (int i = 1; (i - 1) * 5 <= wordNum; i++) {

            mWordDayNums.add(new int[]{5 * i, (int) Math.ceil(wordNum / (double) (5 * i))});
        }


        return mWordDayNums;
    }
}
