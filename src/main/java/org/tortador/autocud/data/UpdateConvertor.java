/*
 * Updates each row of a TableData's update data with one statement per row. The SET part lists
 * every update column with its current value. The WHERE part matches every primary key against its
 * original value, read under the suffixed name. Params are added for SET first and WHERE second,
 * the same order as the placeholders in the finished SQL. A CustomQuery is inlined bare in SET but
 * wrapped in parentheses in WHERE.
 */
package org.tortador.autocud.data;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.tortador.autocud.conf.Constants;
import org.tortador.data.ArrayMap;
import org.tortador.db.query.CustomQuery;
import org.tortador.db.query.TableData;

public class UpdateConvertor extends AutoCUDConvertor {
	
	private final String SQL = "UPDATE {0} SET {1} WHERE {2}";
	
	public UpdateConvertor(Connection conn){
		super(conn);
	}

	
	protected void createQuery(TableData data) {
		
		ArrayMap merged = data.getUpdateData();
		List params = new ArrayList();
		int rows = merged.getMaxRowSize();
		for(int i=0; i<rows; i++){
			params.clear();
			parsingQueryData(data, params, i);
			super.execute(params.toArray());
		}
	}
	
	private void parsingQueryData(TableData data, List params, int row){
		
		ArrayMap merged = data.getUpdateData();
		String tableName = data.getTableName();
		String[] keys = data.getPrimaryKeys();
		String[] columns = data.getUpdateColumns();
		
		Object[] ary = null;
		
		MessageFormat msgFmt = new MessageFormat(this.SQL);
		
		StringBuffer cols = new StringBuffer();
		StringBuffer conds = new StringBuffer();
		Object values = null;
		
		int size = columns.length;
		
		for(int k=0; k<size; k++){
			cols.append(columns[k]); //column name
			cols.append(" = "); // = 
			
			// SET takes the edited value under the plain column name.
			values = merged.get(columns[k], row);
			
			if(values instanceof CustomQuery){
				CustomQuery query = (CustomQuery)values;
				cols.append(query.getQuery());
				params.addAll(query.getParam());
			}else{
				cols.append("? "); // ?
				
				params.add(this.getTypedValue((String)values, 
						data.getColumnType(columns[k])));
			}
			
			if(k < size-1){
				cols.append(", ");
			}
		}
		
		// Reuses size for the key loop; the SET loop is already finished.
		size = keys.length;
		
		for(int k=0; k<size; k++){
			conds.append(keys[k]); //primary key name
			conds.append(" = "); // = 
			
			// The original key value is used, so a row whose key was edited is still found by its
			// old key.
			values = merged.get(keys[k] + Constants.ORIGINAL_APPENDIX, row);
			
			if(values instanceof CustomQuery){
				CustomQuery query = (CustomQuery)values;
				conds.append("(").append(query.getQuery()).append(")");
				params.addAll(query.getParam());
			}else{
				conds.append("?"); // ?
				
				params.add(this.getTypedValue((String)values, 
						data.getColumnType(keys[k])));
			}
			
			if(k < size-1){
				conds.append(" AND ");
			}
		}
		
		// Columns [NAME, SAL] and key [ID] give "UPDATE EMP SET NAME = ? , SAL = ?  WHERE ID = ?"
		// with params [name, sal, original ID].
		ary = new Object[]{tableName, cols.toString(),
				conds.toString()};
		this.setQuery(msgFmt.format(ary));
	}
}
