/*
 * Deletes the rows of a TableData's delete data, one statement per row. createQuery loops up to
 * the largest row count in that data. For each row, parsingQueryData builds a WHERE clause that
 * matches every primary key against its original value and fills params in placeholder order. The
 * base execute then runs the statement.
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

public class DeleteConvertor extends AutoCUDConvertor {
	
	private final String SQL = "DELETE FROM {0} WHERE {1}";
	
	public DeleteConvertor(Connection conn){
		super(conn);
	}

	protected void createQuery(TableData data) {
		
		ArrayMap merged = data.getDeleteData();
		List params = new ArrayList();
		int rows = merged.getMaxRowSize();
		for(int i=0; i<rows; i++){
			// Clearing stops one row's bind values from leaking into the next statement.
			params.clear();
			parsingQueryData(data, params, i);
			super.execute(params.toArray());
		}
	}
	
	private void parsingQueryData(TableData data, List params, int row){
		
		ArrayMap merged = data.getDeleteData();
		String tableName = data.getTableName();
		String[] keys = data.getPrimaryKeys();

		MessageFormat msgFmt = new MessageFormat(this.SQL);

		StringBuffer conds = new StringBuffer();
		Object[] ary = null;
		Object values = null;
		
		int size = keys.length;
		
		for(int k=0; k<size; k++){
			conds.append(keys[k]); //primary key name
			conds.append(" = "); // = 
			
			// The key's value from before the edit is read, so the row is found even if its key
			// was changed.
			values = merged.get(keys[k] + Constants.ORIGINAL_APPENDIX, row);
			
			// A CustomQuery puts its SQL text in place of the placeholder and adds its own
			// parameters at the same position.
			if(values instanceof CustomQuery){
				CustomQuery query = (CustomQuery)values;
				conds.append(query.getQuery());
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
		
		// With table EMP and keys ID and DEPT this gives "DELETE FROM EMP WHERE ID = ? AND DEPT =
		// ?".
		ary = new Object[]{tableName, conds.toString()};
		this.setQuery(msgFmt.format(ary));
	}
	
}
