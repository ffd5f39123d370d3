// A Python 3 grammar for the structure that nesting complexity needs: functions, classes and the
// compound statements with their indented suites. Simple statements and expressions are kept as
// flat token runs; brackets group tokens so that a ':' inside them doesn't end a header.
// The lexer turns indentation into INDENT/DEDENT tokens and drops newlines inside brackets,
// blank lines and comment lines.
grammar Python3;

tokens { INDENT, DEDENT }

@lexer::members {
  private final java.util.Deque<Token> pending = new java.util.ArrayDeque<>();
  private final java.util.Deque<Integer> indents = new java.util.ArrayDeque<>(java.util.List.of(0));
  private int opened = 0;
  private int lastType = -1;
  private Token firstNewline = null;

  private Token derived(Token from, int type, String text) {
    CommonToken t = new CommonToken(from);
    t.setType(type);
    t.setText(text);
    return t;
  }

  private static int indentationOf(String newlineText) {
    int n = 0;
    for (char c : newlineText.replaceAll("[\r\n]", "").toCharArray()) {
      n = c == '\t' ? (n / 8 + 1) * 8 : n + 1;
    }
    return n;
  }

  @Override
  public Token nextToken() {
    while (pending.isEmpty()) {
      Token t = super.nextToken();
      int type = t.getType();
      if (type == OPEN_BRACKET) {
        opened++;
      } else if (type == CLOSE_BRACKET) {
        opened = Math.max(0, opened - 1);
      } else if (type == NEWLINE) {
        if (opened > 0) continue;
        if (firstNewline == null) firstNewline = t;
        int next = _input.LA(1);
        if (next == '\r' || next == '\n' || next == '#' || next == EOF) continue;
        Token nl = derived(firstNewline, NEWLINE, "\n");
        firstNewline = null;
        pending.add(nl);
        int indent = indentationOf(t.getText());
        if (indent > indents.peek()) {
          indents.push(indent);
          pending.add(derived(nl, Python3Parser.INDENT, "<INDENT>"));
        }
        while (indent < indents.peek()) {
          indents.pop();
          pending.add(derived(nl, Python3Parser.DEDENT, "<DEDENT>"));
        }
        continue;
      } else if (type == EOF) {
        Token nl = derived(firstNewline != null ? firstNewline : t, NEWLINE, "\n");
        if (lastType != -1 && lastType != NEWLINE && lastType != Python3Parser.DEDENT) pending.add(nl);
        while (indents.peek() > 0) {
          indents.pop();
          pending.add(derived(nl, Python3Parser.DEDENT, "<DEDENT>"));
        }
      }
      pending.add(t);
    }
    Token t = pending.poll();
    lastType = t.getType();
    return t;
  }
}

file_input : (NEWLINE | stmt)* EOF ;

stmt : compound_stmt | simple_stmt ;

simple_stmt : first_item line_item* NEWLINE ;

compound_stmt : if_stmt | while_stmt | for_stmt | try_stmt | with_stmt | funcdef | classdef | decorated ;

decorated : decorator+ (funcdef | classdef) ;

decorator : AT line_item+ NEWLINE ;

funcdef : ASYNC? DEF NAME group (ARROW test)? COLON suite ;

classdef : CLASS NAME group? COLON suite ;

if_stmt : IF test COLON suite elif_clause* else_clause? ;

elif_clause : ELIF test COLON suite ;

else_clause : ELSE COLON suite ;

while_stmt : WHILE test COLON suite else_clause? ;

for_stmt : ASYNC? FOR test COLON suite else_clause? ;

try_stmt : TRY COLON suite (except_clause+ else_clause? finally_clause? | finally_clause) ;

except_clause : EXCEPT test? COLON suite ;

finally_clause : FINALLY COLON suite ;

with_stmt : ASYNC? WITH test COLON suite ;

suite : simple_stmt | NEWLINE INDENT stmt+ DEDENT ;

test : item+ ;

group : OPEN_BRACKET (group | ~(OPEN_BRACKET | CLOSE_BRACKET))* CLOSE_BRACKET ;

item : group | ~(COLON | NEWLINE | INDENT | DEDENT | OPEN_BRACKET | CLOSE_BRACKET) ;

line_item : group | ~(NEWLINE | INDENT | DEDENT | OPEN_BRACKET | CLOSE_BRACKET) ;

first_item : group | ~(NEWLINE | INDENT | DEDENT | OPEN_BRACKET | CLOSE_BRACKET | AT | ASYNC | DEF | CLASS
                      | IF | ELIF | ELSE | WHILE | FOR | TRY | EXCEPT | FINALLY | WITH) ;

DEF : 'def' ;
CLASS : 'class' ;
IF : 'if' ;
ELIF : 'elif' ;
ELSE : 'else' ;
WHILE : 'while' ;
FOR : 'for' ;
TRY : 'try' ;
EXCEPT : 'except' ;
FINALLY : 'finally' ;
WITH : 'with' ;
ASYNC : 'async' ;
AND : 'and' ;
OR : 'or' ;

STRING : [rRbBuUfF]? [rRbBuUfF]? ( '\'\'\'' ('\\' . | .)*? '\'\'\''
                                  | '"""' ('\\' . | .)*? '"""'
                                  | '\'' ('\\' . | ~[\\\r\n'])* '\''
                                  | '"' ('\\' . | ~[\\\r\n"])* '"' ) ;

NAME : [\p{L}_] [\p{L}\p{N}_]* ;

NUMBER : [0-9] [0-9a-zA-Z_]* ('.' [0-9a-zA-Z_]*)? | '.' [0-9] [0-9a-zA-Z_]* ;

NEWLINE : ('\r'? '\n' | '\r') [ \t\f]* ;

OPEN_BRACKET : [([{] ;
CLOSE_BRACKET : [)\]}] ;
ARROW : '->' ;
WALRUS : ':=' ;
COLON : ':' ;
AT : '@' ;
OPERATOR : [+\-*/%&|^~<>=!.,;]+ ;

COMMENT : '#' ~[\r\n]* -> skip ;
LINE_JOIN : '\\' [ \t]* ('\r'? '\n' | '\r') -> skip ;
SPACES : [ \t\f]+ -> skip ;
UNKNOWN : . ;
