// CODEOWNERS and gitattributes files: one entry per line, a pattern followed by its owners.
// '#' starts a comment; '\#' and '\ ' escape the hash and the space inside a pattern.
// In gitattributes, the owners come from an `owners=` attribute (see CodeOwnershipListener).
grammar CodeOwners;

translationunit : (entry? NEWLINE)* entry? EOF ;

entry : pattern owner* ;

pattern : WORD ;

owner : WORD ;

WORD : ('\\' ~[\r\n] | ~[ \t\r\n#\\])+ ;

COMMENT : '#' ~[\r\n]* -> skip ;

WS : [ \t\f]+ -> skip ;

NEWLINE : '\r'? '\n' | '\r' ;
