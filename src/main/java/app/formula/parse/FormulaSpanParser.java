/*
 * Finds formula-like character runs in a text and returns their positions as [start, inclusive
 * end] pairs. A regex scan first fills two parallel lists, positions and segment strings; a second
 * pass then joins each segment that opens an array or cases environment with the first later
 * segment that closes one, deleting the entries in between. Null input gives null.
 */
package app.formula.parse;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormulaSpanParser {
    public static List<List<Integer>> parseSpans(String inputText) {
        List<List<Integer>> positions=new ArrayList<>();
        List<String> segments=new ArrayList<>();
        if(inputText==null) return null;
        // Either a run of formula characters around a braced group holding at least one CJK
        // ideograph, or a plain run of letters, digits, operators, brackets, braces and percent
        // signs.
        Pattern mathPattern= Pattern.compile("([\\\\|a-zA-Z\\d><\\s()^=+\\-/_*\\[\\]]*\\{[\\\\|^a-zA-Z\\d\\s()=><+\\-/_*\\[\\]]*[\u4E00-\u9FA5]+[\\\\|^a-zA-Z\\d\\s()=+><\\-/_*\\[\\]]*\\}\\s*)|([\\\\|^a-zA-Z\\d><\\s()\\{%％\\}=+\\-/_*\\[\\]]+)");
        Matcher matMatch=mathPattern.matcher(inputText);
        while(matMatch.find()){
            int start,end;
            start=matMatch.start();
            end=matMatch.end();
            List<Integer> position=new ArrayList<>();
            position.add(start);
            if(end>start){
                // Ends are stored inclusive, hence the +1 wherever a substring is taken.
                position.add(end-1);
            }else{
                position.add(start);
            }

            segments.add(inputText.substring(start,position.get(1)+1));
            positions.add(position);

        }
        // 把 \begin{array|cases} 开头的片段与后面以 \end{...} 结尾的片段合并
        Pattern beginPattern=Pattern.compile("^(\\s*(\\\\left)?(\\\\\\{)?\\\\begin\\{(array|cases)\\}(\\{ll\\})?).*");
        for (int i = 0; i < segments.size(); i++) {
            Matcher beginMatcher=beginPattern.matcher(segments.get(i));
            if(!beginMatcher.matches()||!(i<segments.size()-1))continue;
            int j=i+1;
            // index stays fixed at i+1: each removal shifts later entries down, so removing j-i
            // times there drops entries i+1..j, e.g. i=2, j=5 deletes the old entries 3, 4 and 5.
            int index=j;

            for (; j < segments.size(); j++) {
                Pattern endPattern=Pattern.compile(".*(\\\\end\\{(array|cases)\\}(\\{ll\\})?(\\\\right)?[a-zA-Z]*\\s*)$");
                Matcher endMatcher=endPattern.matcher(segments.get(j));
                if(!endMatcher.matches()||!(j<positions.size())||!(positions.get(j).size()==2))continue;
                int end=positions.get(j).get(1);
                positions.get(i).set(1,end);
                int removeTimes=j-i;
                while (removeTimes>0){
                    positions.remove(index);
                    segments.remove(index);
                    removeTimes--;
                }
                break;
            }
        }
        for(List<Integer> pos:positions){
            System.out.println(inputText.substring(pos.get(0),pos.get(1)+1));
        }
        return positions;
    }
}
