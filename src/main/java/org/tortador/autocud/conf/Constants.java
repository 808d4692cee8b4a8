/*
 * Holds shared keys for the auto-CUD code: request parameter names, result keys, the table and
 * column names of the change data, one-character row kind codes, split patterns, and the suffix
 * that marks a column's original value.
 */
package org.tortador.autocud.conf;

public class Constants {
	
	private Constants(){
		
	}

    public final static String CUSTOM_QUERY_LOCATOR_CLASS =
            "tortador.customquery.locator";

    public final static String QUERY_BODY_PARAM = "tortador_query_body";
    public final static String QUERY_FILE_PARAM = "tortador_query_file";
    public final static String MASTER_NODE_PARAM = "master_node";
    public final static String LOOP_NODE_PARAM = "loop_node";

    public final static String TORTADOR_QUERY_RESULT = "tortador_query_result";
    public final static String TORTADOR_QUERY_RESULT_LOOP = "list";

    public final static String CUD_TABLE = "XRAUTOCUD";
    public final static String CUD_TYPE = "CRUDTYPE";
    /**
     * One-character codes that tell the kinds of row change apart.
     */
    public final static char CUD_TYPE_INSERT = 'I';
    public final static char CUD_TYPE_UPDATE = 'U';
    public final static char CUD_TYPE_DELETE = 'D';
    public final static char CUD_TYPE_UNCHANGED = 'R';
    public final static String CUD_TABLEKEY = "PRIMARYKEYS";
    public final static String CUD_COLUMNS = "UPDATECOLUMNS";
    /**
     * Character-class patterns for String.split, so each colon or comma is taken literally.
     */
    public final static String REGEX_COLON = "[:]";
    public final static String REGEX_COMMA = "[,]";

    /**
     * The convertors append this to a primary key name to read that key's value from before the
     * edit.
     */
    public final static String ORIGINAL_APPENDIX = "__origin";
}
