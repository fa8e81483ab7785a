/*
 * Turns a LaTeX string into editor nodes. parseLatex first rewrites the text with normalizeLatex,
 * which replaces symbol commands with single characters and adds a space after structural
 * commands. It then scans left to right: a backslash command becomes a trig, cases, fraction, root
 * or indexed-root node, ^ and _ become power and subscript nodes built from the term before them,
 * and any other character becomes a text node. Each node is created through FormulaManager, fed
 * its LaTeX slice with loadLatex, and then gets performClick on its root view. isTermChar and
 * isFactorChar keep bracket counts in static fields, which the parser resets after each scan.
 */
package app.formula;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import app.node.Equation3Node;
import app.node.EquationNode;
import app.node.FractionNode;
import app.node.NthRootNode;
import app.node.PowerNode;
import app.node.SqrtNode;
import app.node.SubScriptNode;
import app.node.TrigNode;

public class LatexParser {


    // 判断项符号，用来计算上下标问题
    public static boolean isTermChar(char c) {
        // Tests one character as the power and subscript code walks backwards from ^ or _ over the
        // base. Because the walk runs backwards, ')' or ']' opens a bracketed span and raises
        // bracketDepth, and '(' or '[' lowers it. Inside a span it accepts letters, digits, '.',
        // '+' and '-'; outside one it accepts only letters, digits and '.'. Example: going back
        // over "(a+b)" gives ')' (depth 1), 'b', '+', 'a', '(' (depth 0), all true. A stale
        // bracketDepth changes the next scan, so callers reset it to 0.
        if (c == ')' || c == ']') {
            bracketDepth ++;
            return true;
        } else if (bracketDepth > 0) {
            if (c <= 'Z' && c >= 'A') {
                return true;
            } else if (c <= 'z' && c >= 'a') {
                return true;
            } else if (c <= '9' && c >= '0') {
                return true;
            } else if (c == '.' || c == '+' || c == '-') {
                return true;
            } else if (c == '(' || c == '[') {
                bracketDepth --;
                return true;
            }
        } else if (c <= 'Z' && c >= 'A') {
            return true;
        } else if (c <= 'z' && c >= 'a') {
            return true;
        } else if (c <= '9' && c >= '0') {
            return true;
        } else if (c == '.') {
            return true;
        }
        return false;
    }

    public static int bracketDepth = 0;
    // 判断是否是带有[]的项
    public static boolean hasBracket(String name) {
        // A '[' in the command name marks an indexed root such as "sqrt [3]".
        if (name.indexOf("[") != -1) {
            return true;
        }
        return false;
    }

    /**
     * Counts the leading lowercase ASCII letters and stops at the first other character: "frac{"
     * gives 4, "abc" gives 3 and "" gives 0. parseLatex uses this count as the command length when
     * no '{' follows the backslash.
     */
    public static int countLetters(String name) {
        int count = 0;
        for (int i = 0; i < name.length(); i++) {
            if (name.charAt(i) <= 'z' && name.charAt(i) >= 'a') {
                count ++;
            } else {
                return count;
            }
        }
        return name.length();
    }

    /**
     * Scans forward from start, counting braces, and returns the index of the first '}' that
     * brings the count to 0, or to -1 when start is already inside a group. Example: in "x^
     * {a{b}}" from index 3, the inner '}' leaves 1 and the final '}' at 8 gives 0, so it returns
     * 8. It returns 0 if no such brace is found.
     */
    public static int findClosingBrace(String s, int start) {
        int braceCount = 0;
        for (int i = start; i < s.length(); i++) {
            char currentChar = s.charAt(i);
            if (currentChar == '}') {
                braceCount--;
                if (braceCount == 0 || braceCount == -1) {
                    return i;
                }
            } else if (currentChar == '{') {
                braceCount++;
            }
        }
        return 0;
    }

    // 判断输入是数字、字母、.
    public static int parenDepth = 0;
    /**
     * Tests characters scanned forward after sin, cos or tan, to find where the argument ends.
     * Outside parentheses it accepts lowercase letters, digits, '.' and '°'. A '(' raises
     * parenDepth; while parenDepth is positive, '+' and '-' are also accepted, and ')' lowers it
     * again. Example: "(x+1)" is accepted whole, while in "30+1" the '+' ends the argument. The
     * trig branch resets the static count to 0 after each scan.
     */
    public static boolean isFactorChar(char c) {
        if (c == '(') {
            parenDepth ++;
            return true;
        }
        if (parenDepth > 0) {
            if ((c <= 'z' && c >= 'a') || (c <= '9' && c >= '0') || c == '.' || c == '+' || c == '-' || c == '°') {
                return true;
            } else if (c == ')') {
                parenDepth --;
                return true;
            }
            return false;
        } else if ((c <= 'z' && c >= 'a') || (c <= '9' && c >= '0') || c == '.' || c == '°') {
            return true;
        }
        return false;
    }

    /**
     * Each branch must leave position just past what it consumed, because each turn of the loop
     * reads the character at position. Any exception in the scan is logged and a toast reports the
     * formula as not editable; the catch does not remove nodes inserted before the failure.
     */
    public static void parseLatex(Context ctx, String LaTex) {

        Log.d("Parser", "需要解析的latex公式为：" + LaTex);
        // 未经替换的原公式
        String original = LaTex;
        LaTex = normalizeLatex(LaTex);
        Log.e("字符解析后的latex公式", LaTex);

        int position = 0;
        try {
            while (position < LaTex.length()) {
                // 截取必要信息
                String typename;
                String data = LaTex.substring(position, position + 1);
                if (data.equals("\\")) {
                    // tan、cos、sin
                    if (LaTex.substring(position + 1).startsWith("tan ")
                            || LaTex.substring(position + 1).startsWith("sin ")
                            || LaTex.substring(position + 1).startsWith("cos ")) {
                        // The four characters after the backslash are the name with its space, for
                        // example "sin ", and position moves onto that space.
                        typename = LaTex.substring(position + 1, position + 5);
                        position += typename.length();
                        FormulaType type = FormulaTypeParser.parseType(typename);
                        int start = position;
                        String lastEquation = "";
                        // Walks forward from the character after the space while isFactorChar
                        // accepts, moving position onto each accepted character. Example: in "\sin
                        // 30°" with the backslash at 0, start is 4; '3', '0' and '°' are accepted,
                        // the end is reached, and lastEquation is "sin 30°". If a character is
                        // refused, lastEquation is the name plus the text from the space up to the
                        // last accepted character, and the refused character is parsed on the next
                        // turn.
                        for (int i = 0; i < LaTex.length(); i++) {
                            if (start + i + 1 == LaTex.length() ) {
                                lastEquation = LaTex.substring(start - typename.length() + 1);
                                break;
                            } else {
                                if (isFactorChar(LaTex.charAt(start + i + 1))) {
                                    position++;
                                    continue;
                                } else {
                                    lastEquation = typename + LaTex.substring(start, start + i + 1);
                                    break;
                                }
                            }
                        }
                        parenDepth = 0;
                        TrigNode node = (TrigNode) FormulaManager.getInstance().insertNode(ctx, type);
                        node.loadLatex(lastEquation);
                        node.getLl_Sine_Root().performClick();
                        // The loop left position on the last accepted character, so this steps
                        // past it.
                        position++;
                        continue;
                    } else if (LaTex.substring(position + 1).startsWith("begin{cases}")) {
                        // data2 is the text between "\begin{cases}" (13 characters with the
                        // backslash) and "end{cases}", so it keeps the backslash before end. Rows
                        // are split on a literal double backslash: "a\\b\" gives two parts and an
                        // EquationNode, three parts give an Equation3Node, and any other count
                        // throws, so the parse ends in the catch.
                        String data1 = LaTex.substring(position + 1);
                        int index = data1.indexOf("end{cases}");
                        String data2 = LaTex.substring(position + 13, position + 1 + index);
                        String[] arr1 = data2.split("\\\\\\\\");
                        if (arr1.length == 2) {
                            FormulaType type = FormulaTypeParser.parseType("begin{cases}2");
                            EquationNode node = (EquationNode) FormulaManager.getInstance().insertNode(ctx, type);
                            node.loadLatex(data2);
                            node.getRootView().performClick();
                            // Skips the backslash, "begin{cases}" (12), the body and "end{cases}"
                            // (10), and lands just after its closing brace.
                            position += (12 + data2.length() + 10 + 1);
                        } else if (arr1.length == 3) {
                            FormulaType type = FormulaTypeParser.parseType("begin{cases}3");
                            Equation3Node node = (Equation3Node) FormulaManager.getInstance().insertNode(ctx, type);
                            node.loadLatex(data2);
                            node.getRootView().performClick();
                            position += (12 + data2.length() + 10 + 1);
                        } else {
                            throw new IllegalArgumentException("cases rows: " + arr1.length);
                        }
                        continue;
                    } else {
                        // The command name runs from after the backslash up to the next '{'; when
                        // there is none, countLetters supplies the length. Example: in "\frac
                        // {1}{2}" with the backslash at 0, '{' is at 6, so typename is "frac " and
                        // position moves to 6, the opening brace.
                        int gouziindex = LaTex.indexOf("{", position + 1);
                        int leng = gouziindex - position;
                        leng = gouziindex == -1 ? countLetters(LaTex.substring(position + 1)) : leng;
                        if (LaTex.length() > position + leng) {
                            typename = LaTex.substring(position + 1, position + leng);
                        } else {
                            typename = LaTex.substring(position + 1);
                        }
                        position += typename.length() + 1;
                        if (!hasBracket(typename)) {
                            FormulaType type = FormulaTypeParser.parseType(typename);
                            if (type == FormulaType.Fraction) {
                                FractionNode node = (FractionNode) FormulaManager.getInstance().insertNode(ctx, type);
                                String data1 = "";
                                int leftBrace = 0;
                                int rightBrace = 0;
                                int groupCount = 0;
                                int dataleng = 0;
                                // Copies characters from the first '{' until two top-level groups
                                // close. leftBrace marks an open outer group and rightBrace counts
                                // nested ones. For "{1}{2}", the first '}' sets groupCount to 1
                                // and checks that '{' follows; the second '}' ends the loop. data1
                                // is "{1}{2}" and dataleng is 5, because the last '}' is not
                                // counted.
                                for (int i = position; i < LaTex.length(); i++) {
                                    data = LaTex.substring(i, i + 1);
                                    data1 += data;
                                    // 该字符串没有左括号写入，表明这个花括号为该节点字符串的起始花括号
                                    if (data.equals("{")) {
                                        if (leftBrace == 0) {
                                            leftBrace = 1;
                                        } else {
                                            rightBrace++;
                                        }
                                        // 判断是不是字符串末尾的}
                                    } else if (data.equals("}")) {
                                        // 该字符串可以找到左括号的
                                        if (rightBrace > 0) {
                                            // 计算嵌套函数
                                            rightBrace--;
                                        } else if (rightBrace == 0) {
                                            // 真正判断是字符串节点末尾的}
                                            if (leftBrace != 0) {
                                                // 第二个}表示保存完毕了该字符串
                                                groupCount++;
                                                if (groupCount == 1) {
                                                    // If the first group is not followed at once by '{',
                                                    // copying stops with only that group.
                                                    String data2 = LaTex.substring(i + 1, i + 2);
                                                    if (!data2.equals("{")) {
                                                        Log.e("Parser", "解析出错了：" + data2);
                                                        break;
                                                    }
                                                } else if (groupCount == 2) {
                                                    break;
                                                }
                                                leftBrace = 0;
                                            }
                                        } else {
                                            Log.e("Parser", "计算出错：" + rightBrace);
                                        }
                                    }
                                    dataleng++;
                                }
                                node.loadLatex(data1);
                                node.getLl_Root().performClick();
                                // Adds one for the uncounted closing brace, so position lands just
                                // after the second group.
                                position = position + dataleng + 1;
                            } else if (type == FormulaType.Sqrt) {
                                String data1 = "";
                                int leftBrace = 0;
                                int rightBrace = 0;
                                int dataleng = 0;
                                // Uses the same brace counting as the fraction, but the first
                                // top-level '}' ends the copy: "{x}" gives data1 "{x}" and
                                // dataleng 2.
                                for (int i = position; i < LaTex.length(); i++) {
                                    data = LaTex.substring(i, i + 1);
                                    data1 += data;
                                    // 该字符串没有左括号写入，表明这个花括号为该节点字符串的起始花括号
                                    if (data.equals("{")) {
                                        if (leftBrace == 0) {
                                            leftBrace++;
                                        } else {
                                            rightBrace++;
                                        }
                                        // 判断是不是字符串末尾的}
                                    } else if (data.equals("}")) {
                                        // 该字符串可以找到左括号的
                                        if (rightBrace > 0) {
                                            // 计算嵌套函数
                                            rightBrace--;
                                        } else if (rightBrace == 0) {
                                            // 真正判断是字符串节点末尾的}
                                            if (leftBrace != 0) {
                                                // 表面保存完毕了该字符串
                                                break;
                                            }
                                        } else {
                                            Log.e("Parser", "计算出错：" + rightBrace);
                                        }
                                    }
                                    dataleng++;
                                }
                                SqrtNode node = (SqrtNode) FormulaManager.getInstance().insertNode(ctx, type);
                                node.loadLatex(data1);
                                node.getLl_SqrtRoot().performClick();
                                position = position + dataleng + 1;
                            } else if (type == FormulaType.ERROR) {
                                // For an unknown command, parsing restarts on the normalized text
                                // cut at the current position, with every backslash removed, and
                                // this call returns.
                                String LaTex1 = LaTex.substring(position).replaceAll("\\\\", "");
                                parseLatex(ctx, LaTex1);
                                return;
                            }
                        } else {
                            // 这里主要处理根号
                            FormulaType type = FormulaTypeParser.parseType(typename.substring(0, typename.indexOf("[")) + "2");
                            if (type == FormulaType.Sqrt2) {
                                NthRootNode node = (NthRootNode) FormulaManager.getInstance().insertNode(ctx, type);
                                String data1 = typename.substring(typename.indexOf("["));
                                int leftBrace = 0;
                                int rightBrace = 0;
                                int dataleng = 0;
                                for (int i = position; i < LaTex.length(); i++) {
                                    data = LaTex.substring(i, i + 1);
                                    data1 += data;
                                    // 该字符串没有左括号写入，表明这个花括号为该节点字符串的起始花括号
                                    if (data.equals("{")) {
                                        if (leftBrace == 0) {
                                            leftBrace++;
                                        } else {
                                            rightBrace++;
                                        }
                                        // 判断是不是字符串末尾的}
                                    } else if (data.equals("}")) {
                                        // 该字符串可以找到左括号的
                                        if (rightBrace > 0) {
                                            // 计算嵌套函数
                                            rightBrace--;
                                        } else if (rightBrace == 0) {
                                            // 真正判断是字符串节点末尾的}
                                            if (leftBrace != 0) {
                                                // 表面保存完毕了该字符串
                                                break;
                                            }
                                        } else {
                                            Log.e("Parser", "计算出错：" + rightBrace);
                                        }
                                    }
                                    dataleng++;
                                }
                                node.loadLatex(data1);
                                node.getLl_SqrtRoot().performClick();
                                position += (dataleng + 1);
                            } else if (type == FormulaType.ERROR) {
                                String LaTex1 = LaTex.substring(position).replaceAll("\\\\", "");
                                parseLatex(ctx, LaTex1);
                                return;
                            }
                        }
                    }
                } else if (data.equals("^")) {
                    String lastequation = "";
                    // normalizeLatex made ^ into "^ ", so typename is "^ " when the brace follows,
                    // and position moves to the first character inside the brace.
                    typename = LaTex.substring(position, LaTex.indexOf("{", position + 1));
                    position += typename.length() + 1;
                    FormulaType type = FormulaTypeParser.parseType(typename);
                    if (type == FormulaType.Power) {
                        // Walks back from the character before ^ while isTermChar accepts, calling
                        // EditorController.delete() once per accepted character. lastequation then
                        // takes the base together with the exponent group. Example: in "1+b^ {2}",
                        // 'b' is accepted and '+' refused, giving "b^ {2}"; in "ab^ {2}" the walk
                        // reaches index 0 and takes the whole "ab^ {2}".
                        for (int i = 1; i <= (position - typename.length()); i++) {
                            if ((position - typename.length() - i) == 0) {
                                lastequation = LaTex.substring(0, findClosingBrace(LaTex, position - 1) + 1);
                                Log.d("FormulaEditor", String.valueOf(lastequation));
                                break;
                            } else {
                                if (isTermChar(LaTex.charAt(position - typename.length() - i - 1))) {
                                    EditorController.getInstance().delete();
                                    continue;
                                } else {
                                    lastequation = LaTex.substring(position - i - typename.length(), findClosingBrace(LaTex, position - 1) + 1);
                                    break;
                                }
                            }
                        }
                        // position - 1 is the opening brace, so index is the '}' that closes the
                        // exponent, and scanning resumes after it.
                        bracketDepth = 0;
                        position -= 1;
                        int index = findClosingBrace(LaTex, position);
                        PowerNode node = (PowerNode) FormulaManager.getInstance().insertNode(ctx, type);
                        node.loadLatex(lastequation);
                        node.getLlyPowerRoot().performClick();
                        position = index + 1; // }的下一个字符位置
                    }
                } else if (data.equals("_")) {
                    // Works like the power branch, but '_' gets no added space, so typename is "_"
                    // and position lands inside the brace. Example: "x_{1}" accepts 'x' with one
                    // delete() call, reaches index 0, and passes "x_{1}" to the node. A '_' with
                    // no '{' after it makes substring throw, which the catch reports.
                    String lastequation = "";
                    typename = LaTex.substring(position, LaTex.indexOf("{", position + 1));
                    position += typename.length() + 1;
                    FormulaType type = FormulaTypeParser.parseType(typename);
                    if (type == FormulaType.Bar) {
                        for (int i = 1; i <= (position - typename.length()); i++) {
                            if ((position - typename.length() - i) == 0) {
                                lastequation = LaTex.substring(0, findClosingBrace(LaTex, position - 1) + 1);
                                Log.d("FormulaEditor", String.valueOf(lastequation));
                                break;
                            } else {
                                if (!isTermChar(LaTex.charAt(position - typename.length() - i - 1))) {
                                    lastequation = LaTex.substring(position - i - typename.length(), findClosingBrace(LaTex, position - 1) + 1);
                                    break;
                                }
                            }
                            EditorController.getInstance().delete();
                        }
                        bracketDepth = 0;
                        position -= 1;
                        int index = findClosingBrace(LaTex, position);
                        SubScriptNode node = (SubScriptNode) FormulaManager.getInstance().insertNode(ctx, type);
                        node.loadLatex(lastequation);
                        node.getLlySubScriptRoot().performClick();
                        position = index + 1; // }的下一个字符位置
                    }
                } else {
                    // Each remaining character becomes its own text node, including the symbols
                    // made by normalizeLatex and any plain spaces.
                    FormulaManager.getInstance().insertText(ctx, data);
                    Log.d("Parser", "add symbol：" + data);
                    position++;
                }
            }
        } catch (Exception e) {
            Log.e("FormulaEditor", "exception", e);
            Toast.makeText(ctx.getApplicationContext(), "公式格式错误无法进行编辑", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rewrites LaTeX into the form parseLatex scans. Forms with a trailing space are replaced
     * first so that the space is consumed. Longer names come before their prefixes: \leqslant
     * before \leq before \le, since \le would otherwise match the start of \leqslant and leave
     * "qslant". Example: "\frac{1}{2}" becomes "\frac {1}{2}" and "x^{2}" becomes "x^ {2}".
     */
    public static String normalizeLatex(String latex) {
        // 在 ASCII 码表中，大写字母（A-Z）的十进制表示范围是 65-90，小写字母（a-z）的十进制表示范围是 97-122
        latex = latex.replaceAll("\\\\odot ", "⊙");
        latex = latex.replaceAll("\\\\cdot ", "·");
        latex = latex.replaceAll("\\\\sim ", "∽");
        latex = latex.replaceAll("\\\\Delta ", "Δ");
        latex = latex.replaceAll("\\\\cap ", "∩");
        latex = latex.replaceAll("\\\\cup ", "∪");
        latex = latex.replaceAll("\\\\geqslant ", "≥");
        latex = latex.replaceAll("\\\\leqslant ", "≤");
        latex = latex.replaceAll("\\\\geqslant", "≥");
        latex = latex.replaceAll("\\\\leqslant", "≤");
        latex = latex.replaceAll("\\\\leq ", "≤");
        latex = latex.replaceAll("\\\\geq ", "≥");
        latex = latex.replaceAll("\\\\leq", "≤");
        latex = latex.replaceAll("\\\\geq", "≥");
        latex = latex.replaceAll("\\\\le ", "≤");
        latex = latex.replaceAll("\\\\ge ", "≥");
        latex = latex.replaceAll("\\\\gt ", ">");
        latex = latex.replaceAll("\\\\lt ", "<");
        latex = latex.replaceAll("\\\\parallel ", "||");
        latex = latex.replaceAll("\\\\% ", "%"); // 百分号
        latex = latex.replaceAll("\\\\pi ", "π");
        latex = latex.replaceAll("\\\\right[|] ", "|");
        latex = latex.replaceAll("\\\\left[|] ", "|");
        latex = latex.replaceAll("\\\\pm ", "±");
        latex = latex.replaceAll("\\\\times ", "×");
        latex = latex.replaceAll("\\\\div ", "÷");
        latex = latex.replaceAll("\\\\ne ", "≠");
        latex = latex.replaceAll("\\\\theta ", "θ");
        latex = latex.replaceAll("\\\\beta ", "β");
        latex = latex.replaceAll("\\\\alpha ", "α");
        latex = latex.replaceAll("\\\\approx ", "≈");
        // 右括号 "\right)" 是一个特殊的转义字符，用于在 LaTeX 数学公式中表示右括号 ")"
        latex = latex.replaceAll("\\\\right[)]", ")");
        latex = latex.replaceAll("\\\\left[(]", "(");
        latex = latex.replaceAll("\\\\bot ", "⊥");
        latex = latex.replaceAll("\\\\cong ", "≌");
        latex = latex.replaceAll("\\\\because ", "∵");
        latex = latex.replaceAll("\\\\therefore ", "∴");
        latex = latex.replaceAll("\\\\angle ", "∠");
        latex = latex.replaceAll("\\\\triangle ", "△");
        // 沒有空格的地方
        latex = latex.replaceAll("\\\\odot", "⊙");
        latex = latex.replaceAll("\\\\cdot", "·");
        latex = latex.replaceAll("\\\\sim", "∽");
        latex = latex.replaceAll("\\\\Delta", "Δ");
        latex = latex.replaceAll("\\\\cap", "∩");
        latex = latex.replaceAll("\\\\cup", "∪");
        // The lookahead stops \left from being turned into ≤ plus "ft"; \left| without a space is
        // only replaced further down.
        latex = latex.replaceAll("\\\\le(?!ft)", "≤");
        latex = latex.replaceAll("\\\\ge", "≥");
        latex = latex.replaceAll("\\\\gt", ">");
        latex = latex.replaceAll("\\\\lt", "<");
        latex = latex.replaceAll("\\\\parallel", "||");
        latex = latex.replaceAll("\\\\%", "%"); // 百分号
        latex = latex.replaceAll("\\\\pi", "π");
        latex = latex.replaceAll("\\\\right[|]", "|");
        latex = latex.replaceAll("\\\\left[|]", "|");
        latex = latex.replaceAll("\\\\pm", "±");
        latex = latex.replaceAll("\\\\times", "×");
        latex = latex.replaceAll("\\\\div", "÷");
        latex = latex.replaceAll("\\\\ne", "≠");
        latex = latex.replaceAll("\\\\theta", "θ");
        latex = latex.replaceAll("\\\\beta", "β");
        latex = latex.replaceAll("\\\\alpha", "α");
        latex = latex.replaceAll("\\\\approx", "≈");
        latex = latex.replaceAll("\\\\bot", "⊥");
        latex = latex.replaceAll("\\\\cong", "≌");
        latex = latex.replaceAll("\\\\because", "∵");
        latex = latex.replaceAll("\\\\therefore", "∴");
        latex = latex.replaceAll("\\\\angle", "∠");
        latex = latex.replaceAll("\\\\triangle", "△");

        // Degree marks are replaced before ^ gets its space, so they never reach the power branch;
        // isFactorChar accepts the resulting °.
        latex = latex.replaceAll("\\^[{]\\\\circ[}]", "°");
        // 分数
        latex = latex.replaceAll("\\\\frac", "\\\\frac ");
        // 根号
        latex = latex.replaceAll("\\\\sqrt", "\\\\sqrt ");
        // 正弦
        latex = latex.replaceAll("\\\\sin", "\\\\sin ");
        // 余弦
        latex = latex.replaceAll("\\\\cos", "\\\\cos ");
        // 正切
        latex = latex.replaceAll("\\\\tan", "\\\\tan ");

        // 角度分秒
        latex = latex.replaceAll("\\^[{]\\\\prime[}]", "'"); // 分
        // The single-prime pattern above needs '}' right after \prime, so a double prime is left
        // for this line.
        latex = latex.replaceAll("\\^[{]\\\\prime \\\\prime[}]", "''"); // 秒

        // ^符号在latex公式中特殊意义
        latex = latex.replaceAll("\\^", "^ ");
        // The regex matches two or more spaces and replaces them with one, so "\frac  {" (a space
        // added before one already there) becomes "\frac {".
        latex = latex.replaceAll(" + ", " ");
        return latex;
    }

}
