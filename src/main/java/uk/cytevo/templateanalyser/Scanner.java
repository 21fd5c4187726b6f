/*
 * Scans FreeMarker template text for variable definitions and uses, and passes them to the shared
 * Recorder. scan flattens the file into one string, reducing each whitespace run to a single space
 * and joining lines with one space. It keeps a table of line start offsets so that positions can
 * be turned back into line numbers. It then jumps to whichever of "${" or "<#" comes next; subscan
 * or funcscan handles that construct, with scanexp walking expressions through getToken and
 * getChar, and each returns the offset where scanning resumes. Per-file counts are printed when no
 * construct remains.
 */
package uk.cytevo.templateanalyser;

import java.util.List;
import java.util.stream.Collectors;

import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;
import org.openide.windows.OutputWriter;

/**
 * Scanner FreeMarker source, extracting variable information.
 *
 */
public class Scanner {

    private final OutputWriter msg;
    private final Recorder recorder;
    /**
     * The per-file state below is set or reset by scan, so one Scanner can scan several files in
     * turn while the Recorder accumulates results across them.
     */
    private DataObject dataobject;
    private String filetext;
    /**
     * lineoffset[n] is the offset in filetext where line n+1 starts; the last slot is one past the
     * end of filetext.
     */
    private int[] lineoffset;
    /**
     * This value only moves forward, so getlinenumber relies on being asked about offsets that do
     * not decrease within a file.
     */
    private int scanfromline;
    private int rdr;
    private int comments;
    private int ifs;
    private int lists;
    private int assigns;
    private int subs;
    /**
     * Offset of the "${" or "<#" that opened the construct being scanned; recorded line numbers
     * and context text start here.
     */
    private int contextstart;

    public Scanner(OutputWriter msg, Recorder recorder) {
        this.msg = msg;
        this.recorder = recorder;
    }

    public void scan(DataObject dataobject) throws Exception {
        this.dataobject = dataobject;
        final FileObject fo = dataobject.getPrimaryFile();
        // Compacting keeps each line in its own slot, so line numbers stay correct, but the
        // recorded context text shows the compacted form.
        final List<String> compactfilelines = fo.asLines().stream()
                .map((line) -> line.replaceAll("\\s+", " ")
                .replaceAll("^ ", "")
                .replaceAll(" $", ""))
                .collect(Collectors.toList());
        filetext = compactfilelines.stream().collect(Collectors.joining(" "));
        lineoffset = new int[compactfilelines.size() + 1];
        lineoffset[0] = 0;
        int line = 1;
        int offset = 0;
        comments = 0;
        ifs = 0;
        lists = 0;
        assigns = 0;
        subs = 0;
        for (String l : compactfilelines) {
            // For example, the lines "ab" and "c" give filetext "ab c" and lineoffset {0, 3, 5};
            // the +1 counts the joining space.
            offset += l.length() + 1;
            lineoffset[line++] = offset;
        }
        rdr = 0;
        scanfromline = 1;
        // Constructs are handled in text order. Text outside them, including closing tags such as
        // </#if>, is skipped because those begin with "</" rather than "<#".
        while (true) {
            final int sub = filetext.indexOf("${", rdr);
            final int func = filetext.indexOf("<#", rdr);
            if (sub == -1) {
                if (func == -1) {
                    msg.println(fo.getNameExt() + " scanned - " + comments + " comments, " + ifs + " ifs, " + lists + " lists, " + assigns + " assigns, " + subs + " substitions.");
                    return;
                } else {
                    rdr = funcscan(func);
                }
            } else if (func == -1 || sub < func) {
                rdr = subscan(sub);
            } else {
                rdr = funcscan(func);
            }
        }
    }

    private int getlinenumber(int charoffset) {
        while (charoffset < lineoffset[scanfromline - 1] || charoffset >= lineoffset[scanfromline]) {
            scanfromline++;
        }
        return scanfromline;
    }

    private int subscan(int from) throws Exception {
        contextstart = from;
        // Skips the "${" and scans to the closing '}', where scanexp records the construct.
        from = scanexpression(from + 2, '}');
        subs++;
        return from;
    }

    private int funcscan(int from) throws Exception {
        contextstart = from;
        int end;
        from += 2;
        // Branch order matters here: "elseif" is tested before "else", since it also starts with
        // "else".
        if (filetext.startsWith("--", from)) {
            // indexOf returns -1 when no "-->" follows, and the +3 turns that into 2.
            end = filetext.indexOf("-->", from + 2) + 3;
            if (end == 2) {
                throw new Exception(" Unmatched comment brackets - terminating \"-->\" missing");
            }
            comments++;
        } else if (filetext.startsWith("if", from)) {
            end = scanexpression(from + 2, '>');
            ifs++;
        } else if (filetext.startsWith("elseif", from)) {
            end = scanexpression(from + 6, '>');
            ifs++;
        } else if (filetext.startsWith("list", from)) {
            // Names before "as" are usages. For example, <#list users as user> records a use of
            // users and defines user, taken from the trimmed text between "as" and '>'.
            final int p = scanexpression(from + 4, "as");
            end = filetext.indexOf(">", p) + 1;
            if (end == 0) {
                throw new Exception("Unmatched list brackets - terminating \">\" missing");
            }
            recorder.addDefinition(filetext.substring(p, end - 1).trim());
            // scanexp returns at the terminating word without recording anything, so the list tag
            // is recorded here.
            recorder.record(dataobject, getlinenumber(contextstart), filetext.substring(contextstart, end));
            lists++;
        } else if (filetext.startsWith("assign", from)) {
            // The name being assigned is the text between "assign" and the first '=', or the
            // closing '>' in the capture form <#assign name>...</#assign>.
            end = filetext.indexOf("=", from + 6);
            final int close = filetext.indexOf(">", from + 6);
            // A '>' before any '=' means the capture form. Otherwise, for <#assign total = a + b>,
            // total is the definition, and scanexp records the uses a and b when it reaches '>'.
            if (close != -1 && (end == -1 || close < end)) {
                recorder.addDefinition(filetext.substring(from + 6, close).trim());
                end = close + 1;
                recorder.record(dataobject, getlinenumber(contextstart), filetext.substring(contextstart, end));
            } else {
                recorder.addDefinition(filetext.substring(from + 6, end).trim());
                end = scanexpression(end + 1, '>');
            }
            assigns++;
        } else if (filetext.startsWith("else", from)) {
            end = filetext.indexOf(">", from + 4) + 1;
            if (end == 0) {
                throw new Exception("Unmatched else brackets - terminating \">\" missing");
            }
        } else {
            // Any other directive is skipped up to the first '>' and reported as unprocessed, with
            // no names recorded.
            end = filetext.indexOf(">", from) + 1;
            if (end == 0) {
                throw new Exception("Unmatched command brackets - terminating \">\" missing");
            }
            msg.println("Unprocessed command - " + filetext.substring(contextstart, end));
        }
        return end;
    }

    private int scanexpression(int from, String termword) throws Exception {
        return scanexp(from, termword, ' ');
    }

    private int scanexpression(int from, char termop) throws Exception {
        return scanexp(from, null, termop);
    }

    /**
     * Reads tokens from the given offset and returns the offset just after the terminating word
     * (termword) or character (termop), where ' ' means none. The bracket counters stop a
     * terminator inside brackets from ending the expression: in <#if (a > b)> the first '>'
     * arrives with roundcount 1 and is passed over.
     */
    private int scanexp(int from, String termword, char termop) throws Exception {
        int roundcount = 0;
        int squarecount = 0;
        int curlcount = 0;
        while (true) {
            final Token t = getToken(from);
            from = t.rdr;
            switch (t.t) {
                case VARIABLE:
                    if (termword != null && curlcount <= 0 && squarecount <= 0 && roundcount <= 0) {
                        if (termword.equals(t.s)) {
                            return t.rdr;
                        }
                    }
                    // Any name other than the terminating word at depth zero counts as a usage.
                    recorder.addUsage(t.s);
                    break;
                case NUMBER:
                case STRING:
                case BOOLEAN:
                    break;
                case OP_OTHER:
                    switch (t.c) {
                        case '(':
                            roundcount++;
                            break;
                        case ')':
                            roundcount--;
                            break;
                        case '[':
                            squarecount++;
                            break;
                        case ']':
                            squarecount--;
                            break;
                        case '{':
                            curlcount++;
                            break;
                        case '}':
                            curlcount--;
                            break;
                        case '.':
                            // A name after '.' is a member, not a variable; ".." is a range.
                            final Token m = getToken(from);
                            if (m.t == TokenType.VARIABLE || (m.t == TokenType.OP_OTHER && m.c == '.')) {
                                from = m.rdr;
                            }
                            break;
                    }
                    // The terminator is matched only after its own bracket count has been
                    // adjusted; the '}' closing ${x} takes curlcount from 0 to -1, which still
                    // counts as top level.
                    if (termop != ' ') {
                        if (curlcount <= 0 && squarecount <= 0 && roundcount <= 0) {
                            if (t.c == termop) {
                                // Records all names gathered for this construct, along with the
                                // text from contextstart through the terminator.
                                recorder.record(dataobject, getlinenumber(contextstart), filetext.substring(contextstart, t.rdr));
                                return t.rdr;
                            }
                        }
                    }
                    break;
                case OP_QUESTION:
                    // Skips a built-in name after '?', so in users?size only users is recorded.
                    final Token q = getToken(from);
                    if (q.t == TokenType.VARIABLE) {
                        from = q.rdr;
                    }
                    break;
                default:
                    throw new Exception("Illegal Token type");
            }
        }
    }

    private enum TokenType {
        VARIABLE, NUMBER, STRING, BOOLEAN, OP_QUESTION, OP_OTHER, LETTER, DIGIT, OP_DQUOTE, OP_SQUOTE, WHITESPACE
    }

    /**
     * Turns characters into tokens and skips whitespace; each token's rdr is the offset just after
     * it.
     */
    private Token getToken(int from) throws Exception {
        while (true) {
            final Token ch = getChar(from);
            from = ch.rdr;
            switch (ch.t) {
                case DIGIT:
                    while (true) {
                        final Token n = getChar(from);
                        // Digits and dots form a single NUMBER, such as 1.5; the loop stops
                        // without consuming the first other character.
                        if (n.t != TokenType.DIGIT && !(n.t == TokenType.OP_OTHER && n.c == '.')) {
                            return new Token(TokenType.NUMBER, "", from);
                        }
                        from = n.rdr;
                    }
                case LETTER:
                    String s = "";
                    s += ch.c;
                    while (true) {
                        final Token v = getChar(from);
                        if (v.t == TokenType.LETTER || v.t == TokenType.DIGIT) {
                            from = v.rdr;
                            s += v.c;
                        } else if (s.equals("true") || s.equals("false")) {
                            return new Token(TokenType.BOOLEAN, s, from);
                        } else {
                            return new Token(TokenType.VARIABLE, s, from);
                        }
                    }
                case OP_DQUOTE:
                    // String contents are skipped, so names inside quotes are not recorded. An
                    // escaped quote comes back from getChar as OP_OTHER and does not end the
                    // string.
                    while (true) {
                        final Token q = getChar(from);
                        from = q.rdr;
                        if (q.t == TokenType.OP_DQUOTE) {
                            return new Token(TokenType.STRING, '"', from);
                        }
                    }
                case OP_SQUOTE:
                    while (true) {
                        final Token q = getChar(from);
                        from = q.rdr;
                        if (q.t == TokenType.OP_SQUOTE) {
                            return new Token(TokenType.STRING, '"', from);
                        }
                    }
                case WHITESPACE:
                    break;
                default:
                    return ch;
            }
        }
    }

    /**
     * c holds a single-character token, s holds a name, and rdr is the offset after the token;
     * STRING tokens carry '"' for either quote style.
     */
    private class Token {

        public char c;
        public final TokenType t;
        public String s;
        public final int rdr;

        public Token(TokenType t, char c, int rdr) {
            this.c = c;
            this.t = t;
            this.s = "";
            this.rdr = rdr;
        }

        public Token(TokenType t, String s, int rdr) {
            this.c = ' ';
            this.t = t;
            this.s = s;
            this.rdr = rdr;
        }
    }

    //
    // get single character token
    //
    private Token getChar(int from) throws Exception {
        // Reading past the end of filetext, for example in an unterminated expression or string,
        // throws from charAt and ends the scan.
        char c = filetext.charAt(from++);
        if (Character.isLetter(c) || c == '_') {
            return new Token(TokenType.LETTER, c, from);
        }
        if (Character.isDigit(c)) {
            return new Token(TokenType.DIGIT, c, from);
        }
        if (Character.isWhitespace(c)) {
            return new Token(TokenType.WHITESPACE, c, from);
        }
        if (c == '?') {
            return new Token(TokenType.OP_QUESTION, c, from);
        }
        if (c == '"') {
            return new Token(TokenType.OP_DQUOTE, c, from);
        }
        if (c == '\'') {
            return new Token(TokenType.OP_SQUOTE, c, from);
        }
        // A backslash is consumed together with the character after it, which is returned as
        // OP_OTHER whatever it is.
        if (c == '\\') {
            c = filetext.charAt(from++);
            return new Token(TokenType.OP_OTHER, c, from);
        }
        return new Token(TokenType.OP_OTHER, c, from);
    }
}
