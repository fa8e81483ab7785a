/*
 * Splits a string into ranges of formula-like runs, each stored as a two-item list of inclusive
 * start and end character offsets. A first regex pass collects runs of Latin letters, digits,
 * operators and brackets, including brace groups that contain CJK characters. A second pass merges
 * a run that opens an array or cases environment with all runs up to the first later run that
 * closes it. Each resulting substring is printed to standard output before the ranges are
 * returned.
 */
package app.formula2;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormulaSplitter {

    public static List<List<Integer>> split(String pmlString) {
        List<List<Integer>> splitedArray = new ArrayList();
        List<String> splitedArrayStr = new ArrayList();
        // Null input yields null, not an empty list.
        if (pmlString == null) {
            return null;
        }
        Matcher m = Pattern.compile("([\\\\|a-zA-Z\\d><\\s()^=+\\-/_*\\[\\]]*\\{[\\\\|^a-zA-Z\\d\\s()=><+\\-/_*\\[\\]]*[\u4e00-\u9fa5]+[\\\\|^a-zA-Z\\d\\s()=+><\\-/_*\\[\\]]*\\}\\s*)|([\\\\|^a-zA-Z\\d><\\s()\\{%％\\}=+\\-/_*\\[\\]]+)")
                .matcher(pmlString);
        while (m.find()) {
            int s = m.start();
            int e = m.end();
            List<Integer> array = new ArrayList();
            array.add(s);
            // Turns the matcher's exclusive end into an inclusive index, so a match from 3 to
            // exclusive end 7 is stored as [3, 6].
            if (e > s) {
                e--;
            } else {
                e = s;
            }
            array.add(e);
            splitedArrayStr.add(pmlString.substring(s, e + 1));
            splitedArray.add(array);
        }
        Pattern p = Pattern.compile("^(\\s*(\\\\left)?(\\\\\\{)?\\\\begin\\{(array|cases)\\}(\\{ll\\})?).*");
        for (int i = 0; i < splitedArrayStr.size(); i++) {
            if (p.matcher(splitedArrayStr.get(i)).matches() && i < splitedArrayStr.size() - 1) {
                int begin = i + 1;
                int j = i + 1;
                while (j < splitedArrayStr.size()) {
                    // On the first closing run at j, entry i takes j's end offset and runs i+1
                    // through j are removed, so the outer loop resumes with the run that followed
                    // j; with no closing run nothing merges.
                    if (Pattern.compile(".*(\\\\end\\{(array|cases)\\}(\\{ll\\})?(\\\\right)?[a-zA-Z]*\\s*)$")
                            .matcher(splitedArrayStr.get(j)).matches()
                            && j < splitedArray.size() && splitedArray.get(j).size() == 2) {
                        int end = splitedArray.get(j).get(1);
                        splitedArray.get(i).set(1, end);
                        int deleteTimes = j - i;
                        while (deleteTimes > 0) {
                            splitedArray.remove(begin);
                            splitedArrayStr.remove(begin);
                            deleteTimes--;
                        }
                        break;
                    }
                    j++;
                }
            }
        }
        for (List<Integer> splitedChar : splitedArray) {
            System.out.println(pmlString.substring(splitedChar.get(0), splitedChar.get(1) + 1));
        }
        return splitedArray;
    }
}
