/*
 * Splits a SQL-like string into tokens, one per getToken call, by walking a character cursor over
 * the buffer. Each call skips whitespace, classifies the first significant character, then keeps
 * consuming characters that fit that class and pushes back the first one that does not. The cursor
 * is the only state kept between calls, and prev_position remembers where the last call began so
 * ungetToken can rewind one token. Callers loop until a token of type EOF comes back.
 */
package com.belrotix.XbmcServerFree;

import android.util.Log;

import com.resursivepizza.shared.Util;

// A minimal tokenizer for simple SQL statements; it is not a full blown SQL tokenizer.
public class SqlTokenizer {
	/**
	 * Token kinds handed to callers; PUNCT carries one character or the pair <>, and QUOTED holds
	 * the text between the quotes without them.
	 */
	enum TokenType { WORD, QUOTED, NUMBER, PUNCT, UNKNOWN, EOF }

	/**
	 * Sentinel that getChar returns past the end; a literal NUL character inside the buffer reads
	 * the same way and ends tokenizing there.
	 */
	private static final char C_EOF = (char) 0;
	
	// member vars
	private String buffer;
	/**
	 * Index of the next character to read; getChar advances it even past the end, so it can exceed
	 * the buffer length.
	 */
	private int current_position;
	/**
	 * Position at the start of the last getToken call, before its whitespace was skipped; -1 until
	 * the first call.
	 */
	private int prev_position;
	
	// Token structure
	static public class Token {
		TokenType type;
		String token = "";
		boolean isPunct(String s) {
			if (type != TokenType.PUNCT) return false;
			return Util.ceq(token, s);
		}
		boolean isWord(String s) {
			if (type != TokenType.WORD) return false;
			return Util.ceq(token, s);
		}
		boolean isEof() {
			return (type == TokenType.EOF);
		}
		public String getString() {
			return token;
		}
		public String toStringTrue() {
			StringBuilder sb = new StringBuilder();
			// Quoted tokens are re-wrapped in single quotes whatever quote character the input
			// used, and inner quotes are not escaped.
			if (type == TokenType.QUOTED) sb.append("'");
			sb.append(token);
			if (type == TokenType.QUOTED) sb.append("'");
			return sb.toString();
		}
		public String toStringLite() {
			StringBuilder sb = new StringBuilder();
			if (type == TokenType.QUOTED) sb.append("'");
			// Quoted text is written even when empty; other tokens for which Util.hasContent fails
			// fall back to the type name.
			if (type == TokenType.QUOTED || Util.hasContent(token)) sb.append(token);
			else sb.append(type.toString());
			if (type == TokenType.QUOTED) sb.append("'");
			return sb.toString();
		}
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
       		sb.append(type.toString()).append(':').append(token);
	        return sb.toString();
	    }
		Token(TokenType t, String s) {
			type = t;
			token = s;
		
		}
	};

	// more general definitions
	static private boolean isSpace(char c) {
		return Character.isWhitespace(c);
	}
	static private boolean isQuote(char c) {
		return (c == '"' || c == '\'');
	}
	/**
	 * Covers printable ASCII that is not a letter, digit or space, minus the two quote characters;
	 * '.' and '-' also fall in these ranges, but getType classifies them earlier.
	 */
	static private boolean isPunct(char c) {
		// align with the ascii table
		int i = c;
		if (isQuote(c)) return false;
		if ((i >= 33 && i <= 47) ||
			(i >= 58 && i <= 64) ||
			(i >= 91 && i <= 96) ||
			(i >= 123 && i <= 126)) return true;
		return false;
	}
	static private boolean isEof(char c) {
		return (c == C_EOF);
	}
	
	private enum Type { WHITESPACE, WORD, NUMBER, QUOTE, PUNCT, EOF, UNKNOWN }
	/**
	 * Order matters: '.' counts as a word character and '-' as a number character before isPunct
	 * is asked, and non-ASCII letters are words because isLetter is Unicode-aware.
	 */
	private Type getType(char c) {
		if (Character.isWhitespace(c)) return Type.WHITESPACE;
		if (Character.isLetter(c) || c == '.') return Type.WORD;
		if (Character.isDigit(c) || c == '-') return Type.NUMBER;
		if (isQuote(c)) return Type.QUOTE;
		if (isPunct(c)) return Type.PUNCT;
		if (isEof(c)) return Type.EOF;
		return Type.UNKNOWN;
	}
	
	// member methods
	SqlTokenizer(String buf) {
		buffer = buf;
		current_position = 0;
		prev_position = -1;
	}
	public String getOriginalString() {
		return buffer;
	}
	
	private char getChar() {
		char c;
		if (current_position >= buffer.length()) c = C_EOF;
		else c = buffer.charAt(current_position);
		// Incremented even at EOF, so each pushback below can simply decrement by one.
		current_position++;
		return c;
	}
	public Token getToken() {
		// skip spaces
		char c;
		prev_position = current_position;
		while(true) {
			c = getChar();
			// Empty or whitespace-only input yields EOF with an empty string, and further calls
			// keep yielding EOF.
			if (isEof(c)) return new Token(TokenType.EOF, "");
			if (! isSpace(c)) break;
		}

		Type type;
	
		// process the first char
		char first = c;
		String token = "";
		Type firstType = getType(first);
		switch(firstType) {
		case EOF:
			return new Token(TokenType.UNKNOWN, "");
		case WHITESPACE:
			return new Token(TokenType.UNKNOWN, "");
		case QUOTE:
			// we haven't added first so this may be empty
			break;
		case NUMBER:
			token += c;
			break;
		case PUNCT:
			// '<' looks one character ahead so <> becomes one token; anything else after it, EOF
			// included, is pushed back, so <= yields < then =.
			if (first == '<') {
				c = getChar();
				if (c == '>') {
					return new Token(TokenType.PUNCT, Character.toString(first) + Character.toString(c));
				};
				current_position--;
				return new Token(TokenType.PUNCT, Character.toString(first));
			}
			return new Token(TokenType.PUNCT, Character.toString(first));
		case UNKNOWN:
			// A character of no known class, such as a non-whitespace control character, is
			// consumed and returned as UNKNOWN with an empty string.
			return new Token(TokenType.UNKNOWN, "");
		case WORD:
			token += c;
			break;
		}
		
		// now process the rest
		while(true) {
			c = getChar();
			type = getType(c);
			switch(firstType) {
			case EOF:
				break;
			case WHITESPACE:
				break;
			case QUOTE:
				// Only the same quote that opened the token ends it, so "it's" is one QUOTED
				// token; there is no escaping, so 'a''b' comes back as QUOTED a, then QUOTED b.
				if (first == c) return new Token(TokenType.QUOTED, token);
				// unterminated quote: stop at the end of the buffer
				if (isEof(c)) return new Token(TokenType.QUOTED, token);
				break;
			case UNKNOWN:
				break;
			case NUMBER:
				// Numbers run only over digits and '-', so 12.5 splits into NUMBER 12 and WORD .5,
				// while 3-4 stays one NUMBER; the stopping character is re-read by the next call.
				if (type != firstType) {
					current_position--;
					return new Token(TokenType.NUMBER, token);
				}
				break;
			case PUNCT:
				break;
			case WORD:
				// Words continue through letters, digits, '.' and '-', so albumview.strAlbum is
				// one WORD, while '_' is punctuation and splits str_x into str, _ and x.
				if (type != Type.WORD && type != Type.NUMBER) {
					current_position--;
					return new Token(TokenType.WORD, token);
				}
				break;
			}
			// Reached only for quoted text and for characters that continue a number or word.
			token += c;
		}
	}
	
	public void ungetToken() {
		// Rewinds to where the last getToken started; calling it twice without a getToken in
		// between lands on the same place, not further back.
		current_position = prev_position;
	}
	
	public static boolean isEof(Token t) {
		// A null token counts as not EOF.
		if (t == null) return false;
		return t.isEof();
	}
	
	// test
	public static void test() {
		{
			String s = "abc!def";
			Log.i(MainActivity.LOG_TAG, "Test1: " + s);
			SqlTokenizer st = new SqlTokenizer(s);
			Token t;
			// Capped at 40 tokens; abc!def gives WORD abc, PUNCT !, WORD def.
			for (int i=0; i<40; i++) {
				t = st.getToken();
				if (t.isEof()) break;
				Log.i(MainActivity.LOG_TAG, "tok=" + t.toString());
			}
		}
		{
			// Exercises the <> pair and an empty quoted string, which comes back as QUOTED with
			// empty text.
			String s = "SELECT idAlbum, strAlbum, strArtist, iYear, strThumb FROM albumview WHERE albumview.strAlbum <> '' ORDER BY lower(strAlbum) ASC";
			Log.i(MainActivity.LOG_TAG, "Test2: " + s);
			SqlTokenizer st = new SqlTokenizer(s);
			Token t;
			while(true) {
				t = st.getToken();
				if (t.isEof()) break;
				Log.i(MainActivity.LOG_TAG, "tok=" + t.toString());
			}
		}
		{
			String s = "now;here!";
			Log.i(MainActivity.LOG_TAG, "Test3: " + s);
			SqlTokenizer st = new SqlTokenizer(s);
			Token t;
			while(true) {
				t = st.getToken();
				if (t.isEof()) break;
				Log.i(MainActivity.LOG_TAG, "tok=" + t);
			}
		}
	}

}
