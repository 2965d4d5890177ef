package com.belrotix.XbmcServerFree;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.util.Log;

import com.resursivepizza.shared.FileOps;
import com.resursivepizza.shared.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Pattern;

public class Query {
   
   enum MsType { STRING, INT };
   
   // Altough both the From clause and the Condition clause of the query
   // are consulted (with appropriate parsing), we think of the from clause
   // as choosing a row-set (the data source), and the condition clause
   // as choosing rows from that row set.
   private static class ParsedQuery {
      public Row xbmcFields; // xbmc fields from the select clause
      public ArrayList<MsField> msFields; // we match xbmcFieldNames.get(i) => msFieldNames.get(i)
      
      public ArrayList<SqlTokenizer.Token> from; // from clause
      public String table; // the table/row-set in the from clause
      public ArrayList<SqlTokenizer.Token> condition; // condition clause
      public ArrayList<SqlTokenizer.Token> order; // order clause
      
      public ParsedQuery() {
         xbmcFields = new Row();
         msFields = new ArrayList<MsField>();
         from = new ArrayList<SqlTokenizer.Token>();
         condition = new ArrayList<SqlTokenizer.Token>();
         order = new ArrayList<SqlTokenizer.Token>();
      }
      
      /**
       * table and msFields are not cleared here.
       */
      void init() {
         xbmcFields.clear();
         from.clear();
         condition.clear();
         order.clear();
      }
      
      public String getXbmcFieldsString() {
         StringBuilder out = new StringBuilder();
         for (String s : xbmcFields.getAll()) {
            if (out.length() != 0)  out.append(" ");
            out.append(s);
         }
         return out.toString();
      }
      
      public String getFromString() {
         StringBuilder out = new StringBuilder();
         for (SqlTokenizer.Token tok : from) {
            if (out.length() != 0) out.append(" ");
            out.append(tok.toStringLite());
         }
         return out.toString();
      }
      
      public String getConditionString() {
         StringBuilder out = new StringBuilder();
         for (SqlTokenizer.Token tok : condition) {
            if (out.length() != 0) out.append(" ");
            out.append(tok.toStringLite());
         }
         return out.toString();
      }
      
      public String getOrderString() {
         StringBuilder out = new StringBuilder();
         for (SqlTokenizer.Token tok : order) {
            if (out.length() != 0) out.append(" ");
            out.append(tok.toStringLite());
         }
         return out.toString();
      }
   }
   
   // Information on a single music database (MS) field.
   // For every hit, a Row has one entry for every entry in msFields
   private static class MsField {
      // idAlbum etc. If XBMC sends multiple tables.field values, we
      // discard the table name, so strPath is just a single musicdb field name
      String xbmcName;
      
      // Value in OUR music store that contains the xbmcName value
      // _id if xbmcName == idAlbum
      String msName;
      
      // Index (as returned from Cursor.getColumnIndex) of msName
      int msIndex;
      
      // We lump Java String and int (which must be converted to Xbmc string
      // anyway) into the same type, from which we have to produce strings
      MsType msType;
      
      /**
       * -1 means there is no column to read, so getVal returns "".
       */
      MsField() { msIndex = -1; }
   }
   
   // Represents a single row of output
   private static class Row {
      private ArrayList<String> vals;
      
      public Row() {
         vals = new ArrayList<String>();
      }
      
      public void clear() { vals.clear(); }
      public void add(String val) { vals.add(val); }
      public int size() { return vals.size(); }
      public String set(int i, String s) { return vals.set(i, s); }
      public String get(int i) { return vals.get(i); }
      /** As a convenience, return "" if list is empty */
      public String getFirst() { return vals.size() < 1 ? "" : vals.get(0); }
      public ArrayList<String> getAll() { return vals; }
      
      public String toXbmcString() {
         StringBuilder sb = new StringBuilder();
         for (String val : vals) {
            String nonEmpty = val;
            // Blank values are sent as "NONE" so that no field goes out empty.
            if (Util.isSpace(val)) nonEmpty = "NONE";
            sb.append("<field>" + nonEmpty + "</field>");
         }
         return sb.toString();
      }
   }
   
   /** For use when parsing a MySQL condition string */
   private static class Position {
      int iPos;

      /**
       * Only valid right after a read that advanced, i.e. one that did not return EOF. getNextCond
       * does not advance at the end, so ungetting after EOF would step back over a real token.
       */
      void unget() {
         iPos--;
      }
   }
   
   /** Helper routine: "idArtist" from "SongView.idArtist" */
   private static String getFieldName(String fieldIn) {
      int i = fieldIn.indexOf(".");
      return i >= 0 ? fieldIn.substring(i+1) : fieldIn;
   }
   
   /** Convert XBMC strSomething to MediaStore (_DATA, whatever) field.
     * If there is no match, msName will be blank */
   private static MsField xbmcFieldToMsField(Cursor cursor, String xbmcTable, String field) {
      MsField msField = new MsField();
      
      // discard "Table." if present
      if (field.indexOf(".") >= 0)   field = getFieldName(field);
      msField.xbmcName = field;
      msField.msType = MsType.STRING; // default, correct in any except integers
      // With a blank table or field the name stays unmapped and msIndex stays -1.
      if (Util.isSpace(xbmcTable) || Util.isSpace(field)) return msField;
      
      if (xbmcTable.contentEquals("albumview")) {
         if (field.equalsIgnoreCase("idAlbum")) {
            msField.msType = MsType.INT;
            msField.msName = Audio.Albums._ID;
         }
         else if (field.equalsIgnoreCase("strAlbum"))   msField.msName = Audio.Albums.ALBUM;
         else if (field.equalsIgnoreCase("strArtist"))   msField.msName = Audio.Albums.ARTIST;
         else if (field.equalsIgnoreCase("iYear"))   msField.msName = Audio.Albums.FIRST_YEAR;
         else if (field.equalsIgnoreCase("strThumb"))   msField.msName = Audio.Albums.ALBUM_ART;
         else if (field.equalsIgnoreCase("idArtist"))  {
            msField.msType = MsType.INT;
            msField.msName = Audio.Albums.ARTIST_ID;
         }
         else if (field.equalsIgnoreCase("strGenre"))   { /*NOP*/ }
      }
      else if (xbmcTable.contentEquals("artist")) {
         if (field.equalsIgnoreCase("idArtist"))  {
            msField.msType = MsType.INT;
            msField.msName = Audio.Artists._ID;
         }
         else if (field.equalsIgnoreCase("strArtist"))   msField.msName = Audio.Artists.ARTIST;
      }
      else if (xbmcTable.contentEquals("genre")) {
         if (field.equalsIgnoreCase("idGenre"))   {
            msField.msType = MsType.INT;
            msField.msName = Audio.Genres._ID;
         }
         else if (field.equalsIgnoreCase("strGenre"))   msField.msName = Audio.Genres.NAME;
      }
      else if (xbmcTable.contentEquals("songview")) {
         if (field.equalsIgnoreCase("idAlbum"))   {
            msField.msType = MsType.INT;
            msField.msName = Audio.Media.ALBUM_ID;
         }
         else if (field.equalsIgnoreCase("strAlbum"))   msField.msName = Audio.Media.ALBUM;
         else if (field.equalsIgnoreCase("strArtist"))   msField.msName = Audio.Media.ARTIST;
         else if (field.equalsIgnoreCase("iYear"))   {
            msField.msType = MsType.INT;
            msField.msName = Audio.Media.YEAR;
         }
         else if (field.equalsIgnoreCase("strThumb"))   { /* NOP */ }
         else if (field.equalsIgnoreCase("idArtist"))   {
            msField.msType = MsType.INT;
            msField.msName = Audio.Media.ARTIST_ID;
         }
         else if (field.equalsIgnoreCase("idSong"))   {
            msField.msType = MsType.INT;
            msField.msName = Audio.Media._ID;
         }
         else if (field.equalsIgnoreCase("strTitle"))   msField.msName = Audio.Media.TITLE;
         else if (field.equalsIgnoreCase("iTrack"))   {
            msField.msType = MsType.INT;
            msField.msName = Audio.Media.TRACK;
         }
         else if (field.equalsIgnoreCase("iDuration"))   {
            msField.msType = MsType.INT;
            msField.msName = Audio.Media.DURATION;
         }
         else if (field.equalsIgnoreCase("strPath"))   msField.msName = Audio.Media.DATA;
         else if (field.equalsIgnoreCase("strFileName"))   msField.msName = Audio.Media.DATA;
         else if (field.equalsIgnoreCase("strAbsFileName"))   msField.msName = Audio.Media.DATA;
      }
      else if (xbmcTable.contentEquals("genremembers")) {
         if (field.equalsIgnoreCase("idArtist"))   {
            msField.msType = MsType.INT;
            msField.msName = Audio.Media.ARTIST_ID;
         }
         else if (field.equalsIgnoreCase("idSong"))   {
            msField.msType = MsType.INT;
            msField.msName = Audio.Media._ID;
         }
         else if (field.equalsIgnoreCase("idAlbum"))   {
            msField.msType = MsType.INT;
            msField.msName = Audio.Media.ALBUM_ID;
         }
      }
      
      // getColumnIndex gives -1 when the cursor has no such column, so a mapped field that is
      // absent from this cursor also yields "".
      if (Util.hasContent(msField.msName))
         msField.msIndex = cursor.getColumnIndex(msField.msName);
      else  Log.i(MainActivity.LOG_TAG, "Sorry, don't know field " + field + " in table " +
         xbmcTable);
      
      return msField;
   }
   
   /** Get value, stringifying integers. If MsField corresponds to a field
     * that is a regular path value (with a filename part), return the path part (dir).
     * */
   private static String getVal(Cursor cursor, MsField msField) {
      String val = "";
      // msIndex is -1 for unknown or absent fields, which gives "". When it is >= 0, msName is
      // always set, so the DURATION test below cannot see a null.
      if (msField.msIndex >= 0) {
         if (msField.msType == MsType.INT) {
            int iVal = cursor.getInt(msField.msIndex);
            // Integer division truncates: 215300 ms becomes 215 s.
            if (msField.msName.equals(Audio.Media.DURATION)) iVal /= 1000; // MS is in ms, Xbmc is in sec
            val = Util.intToString(iVal);
         }
         else {
            val = cursor.getString(msField.msIndex);
            if (val == null)  val = "";
            // These exact-case names pick the directory (with a trailing slash added) or the file
            // name out of the single DATA path; strAbsFileName keeps the full path.
            if (msField.xbmcName.equals("strPath"))   val = FileOps.dirname(val) + "/";
            else if (msField.xbmcName.equals("strFileName"))   val = FileOps.basename(val);

            // Clean up placeholder values
            if (val.equalsIgnoreCase("null") || val.equalsIgnoreCase("<unknown>"))
               val = "";
         }
      }
      return val;
   }
   
   /** Set msFields to the list of MusicStore fields that correspond to the
     * xbmcFieldNames among xbmcFields.  All xbmcFieldNames in the query
     * must be known by Xbmc, but not necessarily by us.
     *
     * If a name is not known, the msName will be blank. */
   private static void lookupFields(Cursor cursor, ParsedQuery pq) {
      pq.msFields.clear();
      for (String field : pq.xbmcFields.getAll())
         pq.msFields.add(xbmcFieldToMsField(cursor, pq.table, field));
   }
   
   /** Get a full row for a hit, one value per entry in msFields.  Unknown
     * fields give "".
     *
     * Note that this routine looks up field names on demand, when msFields has
     * fewer entries than xbmcFields. */   
   private static Row getRow(Cursor cursor, ParsedQuery pq) {
      Row row = new Row();
      // Mapping fields needs a cursor to resolve column indexes, so it is done on the first row
      // and reused for the remaining rows of that cursor.
      if (pq.msFields.size() < pq.xbmcFields.size())
         lookupFields(cursor, pq);
      for (MsField field : pq.msFields)
         row.add(getVal(cursor,field));
      return row;
   }
   
   /** Get the value of a single XbmcField by name.  If the name can't be mapped
     * to an MsField then a WARNING WILL BE LOGGED and we return "" */
   private static String getVal(Cursor cursor, ParsedQuery pq, String xbmcField) {
      // Unlike getRow, this maps the field on every call, so an unknown field in a condition is
      // logged once per row.
      return getVal(cursor, xbmcFieldToMsField(cursor, pq.table, xbmcField));
   }
   
   private static SqlTokenizer.Token getNextCond(ParsedQuery pq, Position position) {
      SqlTokenizer.Token tok;
      // Past the end, a fresh EOF is returned without advancing, so repeated reads at the end stay
      // at EOF.
      if (position.iPos >= pq.condition.size())
         tok = new SqlTokenizer.Token(SqlTokenizer.TokenType.EOF, "");
      else {
         tok = pq.condition.get(position.iPos);
         position.iPos++;
      }
      return tok;
   }
   
   /** Debugging routine: one-line formatting of the MySQL query that remains to be
     * matched */
   private static String getRemainingCond(ParsedQuery pq, Position position) {
      String s = "";
      for (int i=position.iPos; i<pq.condition.size(); i++) {
         if (s.length() > 0)  s += " ";
         s += pq.condition.get(i).toStringLite();
      }
      return s;
   }
   
   /** Here val contains the MySQL form like "ABC%DEF_"
     * percent can be escaped as %%, underscore is not escaped.
     * VERY primitive implementation. */
   private static boolean isMatchLike(String currentVal, String compareVal) {
      String pat = compareVal;
      // "%%" is collapsed to "%" first, then each run of text is quoted and each "%" becomes ".*".
      // For example, "%Beat%" gives ".*\QBeat\E.*", which matches "The Beatles" but not "the
      // beatles". Underscore stays a literal character, and matches() requires the whole value to
      // match.
      pat = pat.replace("%%", "%");
      StringBuilder re = new StringBuilder();
      int start = 0;
      int idx;
      // Merges adjacent wildcards: "%%%" collapses to "%%" and then yields a single ".*".
      boolean lastWild = false;
      while ((idx = pat.indexOf('%', start)) >= 0) {
         if (idx > start) {
            re.append(Pattern.quote(pat.substring(start, idx)));
            lastWild = false;
         }
         if (!lastWild) {
            re.append(".*");
            lastWild = true;
         }
         start = idx + 1;
      }
      if (start < pat.length())
         re.append(Pattern.quote(pat.substring(start)));
      return currentVal.matches(re.toString());
   }
   
   private static String getSelectFromIn(ParsedQuery pq, Position position) {
      StringBuilder sb = new StringBuilder("SELECT");
      SqlTokenizer.Token tok;
      int level = 1;
      while (true) {
         tok = getNextCond(pq, position);
         if (tok.isEof())  break;
         else if (tok.isPunct("(")) level++;
         else if (tok.isPunct(")")) {
            level--;
            if (level == 0) {
               // The closing bracket of the IN list is pushed back so the IN loop in isMatchPhrase
               // reads it and stops. The level starts at 1 because that opening bracket was
               // already consumed by the caller.
               position.unget();
               break;
            }
         }
         sb.append(" ");
         sb.append(tok.toStringTrue());
      }
      return sb.toString();
   }
   
   // Matches "(expr)", "field op value", "func(field) op value" or "field IN (...)".
   // Note that there are no conjuctions (and, or) in a phrase.
   private static boolean isMatchPhrase(Cursor cursor, ParsedQuery pq, Position position) {
      boolean isRet = true;
      SqlTokenizer.Token field = getNextCond(pq, position);
      SqlTokenizer.Token compReq;
      SqlTokenizer.Token op;
      SqlTokenizer.Token tok;
      
      String function = "";
      // "(expr)"
      if (field.isPunct("(")) {
         // A phrase that opens with a bracket is a complete nested expression, including its own
         // AND/OR.
         isRet = isMatchExpr(cursor, pq, position);
         tok = getNextCond(pq, position);
         if (!tok.isPunct(")"))
            Log.i(MainActivity.LOG_TAG, "isMatchPhrase: Expected close bracket -- got " + tok.toString());
         return isRet;
      }
      op = getNextCond(pq, position);
      // "lower(album)" etc
      if (op.isPunct("(")) {
         // For "lower(SongView.strArtist) = 'bla'", the function is "lower" and the field is
         // "SongView.strArtist"; the table prefix is dropped later, during mapping.
         function = field.getString();
         field = getNextCond(pq, position);
         tok = getNextCond(pq, position);
         if (!tok.isPunct(")")) {
            // A malformed function call likewise counts as a match.
            Log.i(MainActivity.LOG_TAG, "isMatchPhrase: Expected close bracket -- got " + tok.toString());
            return isRet;
         }
         op = getNextCond(pq, position);
      }
      
      if (!op.isWord("IN")) {
         if (!op.isPunct("=") && !op.isPunct("<>") && !op.isWord("LIKE")) {
            // An unknown operator returns true, so a phrase that cannot be evaluated does not
            // filter out the row.
            Log.i(MainActivity.LOG_TAG, "isMatchPhrase: Sorry, unknown operator: " + op.getString());
            return isRet;
         }
         
         String currentVal = getVal(cursor, pq, field.getString());
         compReq = getNextCond(pq, position);
         
         // Only lower and upper are recognised, and the case change applies to the row value, not
         // to the literal it is compared with.
         if (Util.hasContent(function)) {
            if (function.equalsIgnoreCase("lower"))
               currentVal = currentVal.toLowerCase();
            else if (function.equalsIgnoreCase("upper"))
               currentVal = currentVal.toUpperCase();
         }
         
         if (op.isPunct("="))  isRet = Util.ceq(currentVal, compReq.getString());
         else if (op.isPunct("<>")) isRet = Util.cne(currentVal, compReq.getString());
         else if (op.isWord("LIKE"))  isRet = isMatchLike(currentVal, compReq.getString());
      }
      // "field IN (...)"
      else {
         tok = getNextCond(pq, position);
         if (!tok.isPunct("("))   { // open bracket
            Log.i(MainActivity.LOG_TAG, "isMatchPhrase: Expected open bracket after IN");
            return isRet;
         }
         
         String currentVal = getVal(cursor, pq, field.getString());
         
         // IN matches if the row value equals any literal in the list, or the first column of any
         // row returned by a subquery. An unterminated list stops at EOF.
         isRet = false;
         while (true) {
            tok = getNextCond(pq, position);
            if (tok.isPunct(")"))  break;
            else if (tok.isEof())   break;
            if (tok.isWord("SELECT")) {
               // The subquery is rebuilt and run again for every row of the outer cursor, and only
               // the first column of each of its rows is compared.
               ArrayList<Row> hits = select(getSelectFromIn(pq, position), false);
               for (Row row : hits)
                  if (Util.ceq(currentVal, row.getFirst()))  isRet = true;
            }
            if (Util.ceq(currentVal, tok.getString()))
               isRet = true;
         }
      }
      
      return isRet;
   }
   
   private static boolean isMatchExpr(Cursor cursor, ParsedQuery pq, Position position) {
      boolean isRet;
      SqlTokenizer.Token tok = getNextCond(pq, position);
      
      // An empty condition, or one that has been fully consumed, matches every row.
      if (tok.isEof()) {
         isRet = true;
      }
      else {
         // Push the token back so isMatchPhrase reads it as the field name, or as the opening
         // bracket of "(expr)", and any AND/OR phrases after it are applied below.
         position.unget();
         isRet = isMatchPhrase(cursor, pq, position);
         
         // AND and OR are applied strictly left to right with no precedence, so "a OR b AND c" is
         // evaluated as "(a OR b) AND c".
         while (true) {
            // matches "expr AND phrase"
            SqlTokenizer.Token conj = getNextCond(pq, position);
            if (conj.isEof())
               break;
            else if (conj.isPunct(")")) {
               // Leave the closing bracket for the caller that opened it.
               position.unget();
               break;
            }
            if (!conj.isWord("AND") && !conj.isWord("OR")) {
               Log.i(MainActivity.LOG_TAG, "isMatchExpr: Sorry, unknown conjunction: " + conj.toStringLite());
               break;
            }
            // Every phrase is evaluated even when the result is already settled, because
            // evaluating it is also what consumes its tokens; skipping it would leave the position
            // in the middle of a phrase.
            boolean isRetNext = isMatchPhrase(cursor, pq, position);
            if (conj.isWord("AND")) {
               isRet = isRet && isRetNext;
            }
            if (conj.isWord("OR")) {
               if (isRet || isRetNext)
                  isRet = true;
               else
                  isRet = false;
            }
         }
      }
      
      return isRet;
   }
   
   /** True if the current cursor row satisfies the query condition. */
   private static boolean isMatch(Cursor cursor, ParsedQuery pq) {
      Position position = new Position();
      return isMatchExpr(cursor, pq, position);
   }
   
   /** Get albums for XBMC.  Every qualifying album, even if no song
     * on that album qualifies.
     *
     * We return Rows giving msField. */
   private static ArrayList<Row> getAlbums(ParsedQuery pq) {
      ArrayList<Row> hits = new ArrayList<Row>();
      Activity act = MainActivity.getActivity();
      if (act != null) {
         // "album" also arrives here, but the field mapping only recognises "albumview".
         pq.table = "albumview";
         Cursor cursor = act.managedQuery(
            Audio.Albums.EXTERNAL_CONTENT_URI, null, null, null, Audio.Albums.ALBUM);
         for (int i=0; i<cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            
            // No fake artist, please
            if (cursor.getString(cursor.getColumnIndex(Audio.Albums.ARTIST))
               .equalsIgnoreCase("<unknown>")) continue;
            
            if (isMatch(cursor, pq))
               hits.add(getRow(cursor, pq));
         }
         // stopManagingCursor before close keeps the activity from requerying or closing a cursor
         // that has already been closed here.
         act.stopManagingCursor(cursor);
         cursor.close();
      }
      return hits;
   }

   private static ArrayList<Row> getArtists(ParsedQuery pq) {
      ArrayList<Row> hits = new ArrayList<Row>();
      Activity act = MainActivity.getActivity();
      if (act != null) {
         Cursor cursor = act.managedQuery(
            Audio.Artists.EXTERNAL_CONTENT_URI, null, null, null, Audio.Artists.ARTIST);
         for (int i=0; i<cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            
            // No fake artist, please
            if (cursor.getString(cursor.getColumnIndex(Audio.Artists.ARTIST))
               .equalsIgnoreCase("<unknown>")) continue;
            
            if (isMatch(cursor, pq))
               hits.add(getRow(cursor, pq));
         }
         act.stopManagingCursor(cursor);
         cursor.close();
      }
      return hits;
   }

   private static ArrayList<Row> getGenres(ParsedQuery pq) {
      ArrayList<Row> hits = new ArrayList<Row>();
      Activity act = MainActivity.getActivity();
      if (act != null) {
         Cursor cursor = act.managedQuery(
            Audio.Genres.EXTERNAL_CONTENT_URI, null, null, null, Audio.Genres.NAME);
         for (int i=0; i<cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            
            String strGenre = cursor.getString(cursor.getColumnIndex(Audio.Genres.NAME));
            if (Util.isSpace(strGenre)) continue;
            if (Util.isNumeric(strGenre)) continue; // No pseudo-genres, please!
            if (isMatch(cursor, pq))
               hits.add(getRow(cursor, pq));
         }
         act.stopManagingCursor(cursor);
         cursor.close();
      }
      return hits;
   }
   
   /** Find the genre id in the condition:
     * bumx          "select * from genremembers where idGenre = 5"
     * amarok        "select * from exgenresong where exgenresong.idGenre = 5 and iTrack > 0"
     *
     * If it cannot be found, return -1 */
   private static int getGenreIdFromCondition(ParsedQuery pq) {
      int idGenre = -1; // default: not found
      // Takes the first "idGenre = NUMBER" anywhere in the condition, ignoring any table prefix
      // and all other terms. For example, "exgenresong.idGenre = 5 and iTrack > 0" gives 5. A
      // quoted value such as '5' is not a NUMBER token and is not taken.
      for (int i=0; i<pq.condition.size(); i++) {
         SqlTokenizer.Token tok = pq.condition.get(i);
         if (tok.type == SqlTokenizer.TokenType.WORD) {
            String field = tok.getString();
            if (field.indexOf(".") >= 0) field = getFieldName(field);
            
            if (Util.ceq(field, "idGenre")) {
               i++;
               if (i >= pq.condition.size())  break;
               // i already points past idGenre here, so the loop resumes with the token after it.
               if (!pq.condition.get(i).isPunct("=")) continue;
               i++;
               if (i >= pq.condition.size())  break;
               tok = pq.condition.get(i);
               if (tok.type == SqlTokenizer.TokenType.NUMBER) {
                  idGenre = Util.stringToInt(tok.getString());
                  break;
               }
            }
         }
      }
      return idGenre; 
   }
   /** Execute a query looking in a Genre.
     *
     * Here we find the "genre id" in the query, which is crude but avoids having
     * to parse arbitray queries.  If not found, fail */
   private static ArrayList<Row> getGenreMembers(ParsedQuery pq) {
      HashSet<String> seen = new HashSet<String>();
      ArrayList<Row> hits = new ArrayList<Row>();
      Activity act = MainActivity.getActivity();
      if (act != null) {
         // "song" and "exgenresong" also arrive here, so the table is forced to the one name that
         // xbmcFieldToMsField maps for genre members.
         pq.table = "genremembers";
         long idGenre = getGenreIdFromCondition(pq);
         if (idGenre < 0) {
            Log.i(MainActivity.LOG_TAG, "Sorry, can only search genres by idGenre");
            return hits;
         }
         Uri uri;
         try {
            uri = Audio.Genres.Members.getContentUri("external", idGenre);
         }
         catch (IllegalStateException ex) {
            return hits;
         }
         Cursor cursor = act.managedQuery(
            uri, null, null, null, Audio.Genres.Members.ARTIST);
         for (int i=0; i<cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            Row row = getRow(cursor, pq);
            // Rows are de-duplicated on their first value only, so the first selected field
            // decides what counts as a duplicate; idArtist, for example, gives one row per artist.
            // Rows with an empty first value all collapse into one.
            String key = row.getFirst();
            // Skip rows whose first value was already returned
            if (!seen.contains(key)) {
               seen.add(key);
               hits.add(row);
            }
         }
         act.stopManagingCursor(cursor);
         cursor.close();
      }
      return hits;
   }
   
   private static ArrayList<Row> getSongs(ParsedQuery pq) {
      ArrayList<Row> hits = new ArrayList<Row>();
      Activity act = MainActivity.getActivity();
      if (act != null) {
         Cursor cursor = act.managedQuery(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Media.TRACK);
         for (int i=0; i<cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            if (isMatch(cursor, pq))
               hits.add(getRow(cursor, pq));
         }
         act.stopManagingCursor(cursor);
         cursor.close();
      }
      return hits;
   }
   
   // Try to parse a very simple query.  If it's NOT of the form shown
   // below, we return false
   // "Select distinct field1 [, field2]... FROM From_value WHERE condition"
   private static boolean parseQuery(SqlTokenizer st, ParsedQuery pq) {
      boolean ret = false;
      pq.init();
      
      SqlTokenizer.Token tok;
      
      // Returns false only when the query does not start with SELECT or has no FROM. select
      // ignores this result and checks the table instead.
      if (!st.getToken().isWord("SELECT"))  return ret;
      while (true) {
         tok = st.getToken();
         if (SqlTokenizer.isEof(tok)) break;
         // Fields are all tokens between SELECT and FROM except DISTINCT and commas: "SELECT
         // DISTINCT a, b FROM t" gives [a, b].
         if (tok.isWord("DISTINCT")) continue;
         else if (tok.isPunct(",")) continue;
         else if (tok.isWord("FROM")) {
            while (true) {
               tok = st.getToken();
               // Only the first token after FROM becomes the table. This relies on the table
               // starting out null; init does not reset it, and select makes a fresh ParsedQuery
               // for every query.
               if (pq.table == null)   pq.table = tok.toStringTrue();
               if (tok.isEof()) return true;
               else if (tok.isWord("WHERE")) break;
               else if (tok.isWord("ORDER")) break;
               pq.from.add(tok);
            }
            // WHERE clause (optional)
            if (tok.isWord("WHERE")) {
               // Bracket depth keeps an ORDER inside a nested SELECT from ending the outer WHERE
               // clause.
               int level = 0;
               while (true) {
                  tok = st.getToken();
                  if (tok.isEof()) break;
                  else if (tok.isWord("ORDER") && level == 0) break;
                  pq.condition.add(tok);
                  if (tok.isPunct("("))   level++;
                  else if (tok.isPunct(")")) level--;
               }
            }
            // The WHERE clause ran to the end of input, so there is no ORDER clause.
            if (tok.isEof())  return true;
            // ORDER clause (optional)
            if (tok.isWord("ORDER")) {
               while (true) {
                  tok = st.getToken();
                  if (tok.isEof())  return true;
                  if (tok.isWord("BY")) continue;
                  else           pq.order.add(tok);
               }
            }
            return true;
         }
         else
            pq.xbmcFields.add(tok.getString());
      }
      return ret;
   }
   
   private static void dumpQuery(ParsedQuery pq) {
      Log.i(MainActivity.LOG_TAG, "/-- query dump ---");
      Log.i(MainActivity.LOG_TAG, "| Fields: " + pq.getXbmcFieldsString());
      Log.i(MainActivity.LOG_TAG, "| From: "   + pq.getFromString());
      Log.i(MainActivity.LOG_TAG, "| Table: "   + pq.table);
      Log.i(MainActivity.LOG_TAG, "| Condition: "   + pq.getConditionString());
      Log.i(MainActivity.LOG_TAG, "| Order: "   + pq.getOrderString());
   }
   
   /** Execute the given query (which is ALWAYS a SELECT) looking at only a single table,
     * and return the matching rows.  If no table can be found, we return zero matches. */
   private static ArrayList<Row> select(String query, boolean verbose) {
      ArrayList<Row> hits = new ArrayList<Row>();
      SqlTokenizer st = new SqlTokenizer(query);
      ParsedQuery pq = new ParsedQuery();
      parseQuery(st, pq);
      if (verbose)   dumpQuery(pq);
      // Reached when parsing found no FROM or no token after it.
      if (Util.isSpace(pq.table)) {
         Log.i(MainActivity.LOG_TAG, "Select: table not set");
         return hits;
      }
      // Table names are compared exactly, including case.
      if (pq.table.equals("albumview") || pq.table.equals("album")) {
         hits = getAlbums(pq);
      }
      else if (pq.table.equals("artist")) {
         hits = getArtists(pq);
      }
      else if (pq.table.equals("genre")) {
         hits = getGenres(pq);
      }
      else if (pq.table.equals("songview")) {
         hits = getSongs(pq);
      }
      else if (pq.table.equals("song") || pq.table.equals("exgenresong") ||
         pq.table.equals("genremembers"))
      {
         hits = getGenreMembers(pq);
      }
      else {
         Log.i(MainActivity.LOG_TAG, "Select: unknown table " + pq.table);
      }
      return hits;
   }
   
   /** Execute the given query (which is ALWAYS a SELECT) looking at only a single table,
     * and append the result suitable to be sent back as a response */
   public static void queryMusicDatabase(String query, StringBuilder out) {
      Log.i(MainActivity.LOG_TAG, "queryMusicDatabase: query=" + query);
      ArrayList<Row> hits = select(query, true);
      for (Row r : hits) out.append(r.toXbmcString()).append("\n");
   }
   
   /** Insert a list of songs (fields: strAbsFileName) to queue
     *
     * parameters  tableName; sql_where where clause follows semicolon
     *
     *   "addplaylist"        "SongView; lower(SongView.strArtist) = 'bla' and ....ORDER BY strTitle";
     */
   public static void addToPlaylistFromDB(XbmcCommand xc, String parameters, StringBuilder out) {
      Log.i(MainActivity.LOG_TAG, "addToPlaylistFromDB: start.  q1=" + parameters);
      // Without a semicolon nothing is queried and the playlist is left unchanged.
      int semi = parameters.indexOf(';');
      if (semi < 0) {
         out.append("<li>Error:Syntax error");
         return;
      }
      String table = parameters.substring(0, semi).trim();
      String query = parameters.substring(semi+1).trim();
      Log.i(MainActivity.LOG_TAG, "addToPlayListFromDB: table=[" + table + "] query=[" + query + "]");
      
      // The table named before the semicolon is only logged. The query always runs against
      // songview and returns one full file path per matching song.
      String select = "SELECT strAbsFileName FROM songview WHERE " + query;
      Log.i(MainActivity.LOG_TAG, "addToPlayListFromDB: select=[" + select + "]");
      ArrayList<Row> hits = select(select, true);
      ArrayList<String> pl = new ArrayList<String>();
      for (Row r : hits) {
         String rel = xc.service.unAbs(r.getFirst());
         pl.add(rel);
      }
      xc.playlistMgr.addListToCurrentPlaylist(pl);
      if (hits.size() == 0)
         out.append("<li>Error:No songs match");
      else
         out.append("<li>OK");
   }
   
   private static void exampleMediaStoreAccess(Activity act) {
      ContentResolver cr = act.getContentResolver();
      Cursor crsr = cr.query(Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
      for (int i=0; i<crsr.getCount(); i++) {
         crsr.moveToPosition(i);
         int idAlbum = crsr.getInt(crsr.getColumnIndex(Audio.Media.ALBUM_ID));
         Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
         Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, idAlbum);
         String path = albumArtUri.toString();
         ContentResolver resolver = act.getContentResolver();
         String album = crsr.getString(crsr.getColumnIndex(Audio.Media.ALBUM));
         String year = crsr.getString(crsr.getColumnIndex(Audio.Media.YEAR));
         String numsongs = crsr.getString(crsr.getColumnIndex("numsongs"));
         String artist = crsr.getString(crsr.getColumnIndex(Audio.Media.ARTIST));
         String fpath = crsr.getString(crsr.getColumnIndex(Audio.Media.DISPLAY_NAME));
         String title = crsr.getString(crsr.getColumnIndex(Audio.Media.TITLE));
      }
   }
   
}
