/*
 * Inserts each row of a TableData's insert data as its own statement. The column list is built
 * from the primary keys first, then any update columns not already in it. Each column's current
 * value is bound, or inlined when it is a CustomQuery, with params kept in the same order as the
 * placeholders. The base execute runs each statement and counts the rows.
 */
package org.tortador.autocud.data;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.tortador.data.ArrayMap;
import org.tortador.db.query.CustomQuery;
import org.tortador.db.query.TableData;

public class InsertConvertor extends AutoCUDConvertor {

    private final String SQL = "INSERT INTO {0}({1}) VALUES({2})";

    public InsertConvertor(Connection conn){
        super(conn);
    }
    
    protected void createQuery(TableData data) {

        ArrayMap merged = data.getInsertData();
        List params = new ArrayList();
        int rows = merged.getMaxRowSize();
        for(int i=0; i<rows; i++){
            params.clear();
            parsingQueryData(data, params, i);
            super.execute(params.toArray());
        }
    }
    
    private void parsingQueryData(TableData data, List params, int row){

        ArrayMap merged = data.getInsertData();
        String tableName = data.getTableName();
        String[] keys = data.getPrimaryKeys();
        String[] columns = data.getUpdateColumns();
        String[] fixedColumns = null;
        List columnList = new ArrayList();
        
        Object[] ary = null;
        for(int i=0; i<keys.length; i++){
            columnList.add(keys[i]);
        }
        
        for(int i=0; i<columns.length; i++){
            // Removes duplicates: keys [ID] and columns [ID, NAME] give [ID, NAME], so a key that
            // is also an update column is inserted only once.
            if(!columnList.contains(columns[i])){
                columnList.add(columns[i]);
            }
        }
        
        fixedColumns = (String[])columnList.toArray(new String[0]);
        
        MessageFormat msgFmt = new MessageFormat(this.SQL);

        StringBuffer names = new StringBuffer();
        StringBuffer values = new StringBuffer();
        
        int length = fixedColumns.length;
        
        Object obj = null;
        
        for(int i=0; i<length; i++){
            
            names.append(fixedColumns[i]);
            names.append(", ");

            // Inserts use the plain column name; there is no original value for a new row.
            obj = merged.get(fixedColumns[i], row);
            if(obj instanceof CustomQuery){
                CustomQuery query = (CustomQuery)obj;
                values.append(query.getQuery());
                params.addAll(query.getParam());
            }else{
                values.append("?");
                
                params.add(this.getTypedValue((String)obj,
                        data.getColumnType(fixedColumns[i])));
            }
            
            values.append(", ");
        }
        
        // Removes only the last comma, leaving a trailing space, so "ID, NAME, " becomes "ID, NAME
        // "; with no columns at all lastIndexOf returns -1 and deleteCharAt throws.
        names.deleteCharAt(names.lastIndexOf(","));
        values.deleteCharAt(values.lastIndexOf(","));
        
        ary = new Object[]{tableName, names.toString(),
        		values.toString()};

        // For example: "INSERT INTO EMP(ID, NAME ) VALUES(?, ? )".
        this.setQuery(msgFmt.format(ary));
    }
}
