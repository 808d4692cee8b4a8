/*
 * Base for convertors that turn a TableData into SQL write statements run on one JDBC connection.
 * convert checks the input type and hands it to the subclass's createQuery. For each row,
 * createQuery sets the SQL text with setQuery and then calls execute with the bind values. execute
 * runs whatever SQL was set last through QueryExecuter and adds the affected row count to a
 * running total. The SQL and the total are instance state, so setQuery must come before each
 * execute, and the count keeps growing across convert calls on the same instance.
 */
package org.tortador.autocud.data;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.tortador.db.QueryExecuter;
import org.tortador.db.query.TableData;
import org.tortador.io.OutputResolver;
import org.tortador.util.Convertible;
import org.tortador.util.ConvertibleBuilder;
import org.tortador.util.Convertor;

public abstract class AutoCUDConvertor implements Convertor {
	
	private Connection conn;
	private String sql;
	private int updCnt = 0;
	
	public AutoCUDConvertor(Connection conn){
		this.conn = conn;
	}
	
	protected void setQuery(String sql){
		this.sql = sql;
	}
	
	/**
	 * convert string to typed object by sql type.
	 * @param value
	 * @param sqlType
	 * @return the typed value, null for a blank number or date, or the string itself for other types
	 */
	protected Object getTypedValue(String value, int sqlType){
		
		Object ret = null;
		
		// A null or blank value for a numeric, date or time type becomes null, so it binds as SQL
		// NULL instead of failing to parse; for example "  " with DECIMAL gives null, while "  "
		// with VARCHAR stays "  ".
		if ((value == null || "".equals(value.trim())) && (sqlType == Types.NUMERIC || sqlType == Types.DECIMAL
				|| sqlType == Types.INTEGER || sqlType == Types.DATE || sqlType == Types.TIME || sqlType == Types.TIMESTAMP)) {
			return ret;
		}
        switch(sqlType){
        case Types.NUMERIC:
        case Types.DECIMAL:
                // Only this branch trims; "12.50" gives the BigDecimal 12.50.
                ret = new BigDecimal(value.trim());
                break;
        case Types.INTEGER:
                ret = new Integer(value);
                break;
        case Types.DATE:
                // The JDK valueOf methods throw IllegalArgumentException when the text is not in
                // JDBC escape format.
                ret = Date.valueOf(value);
                break;
        case Types.TIME:
                ret = Time.valueOf(value);
                break;
        case Types.TIMESTAMP:
                ret = Timestamp.valueOf(value);
                break;
        // Other types pass the string through unchanged, including null.
        default:
                ret = value;
        }

		return ret;
		
	}
	
	protected void execute(Object[] values){
		
        QueryExecuter qe = QueryExecuter.getInstance();
        this.updCnt += qe.executeUpdate(this.conn, this.sql, values);
        
	}
	
	
	public int getUpdCnt(){
		return this.updCnt;
	}
	
	public void setOutputResolver(OutputResolver resolver){
		//not implemented.
	}
	
	
	protected abstract void createQuery(TableData data);

	public void convert(Convertible data){
		// Only TableData carries the rows and column metadata that createQuery needs.
		if(!(data instanceof TableData)){
			throw new IllegalArgumentException(
					"Convertible Must Instance of TableData.");
		}
		
		this.createQuery((TableData)data);
	}
	
	public ConvertibleBuilder getConvertibleBuilder(){
		//not implemented in this class.
		return null;
	}

}
