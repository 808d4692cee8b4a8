/*
 * Reads an HTTP form request and sorts the submitted rows of each table into insert, update,
 * delete and unchanged lists, where each row is a map from column name to submitted value. The
 * constructor reads the dataSourceName:tableName entries and looks up each data source's key list
 * and column list. It then calls gatherData once per entry. gatherData builds the row maps and
 * merges them into the shared tableDataMap under the table name, appending rows when a table has
 * been seen before. Callers read the result through getTableNames and getTableData, and toString
 * dumps all of it as text.
 */
package org.tortador.autocud.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.tortador.autocud.conf.Constants;

/**
 * Class contenant tous les enregistrements, par table, issus d'un formulaire http
 */
public class AutoCUDDataMapper
{
	
	/**
	 * Keyed by table name, with TableDataMap values; two data sources that name the same table end
	 * up in one shared entry.
	 */
	private Map tableDataMap=new HashMap();

	public Iterator getTableNames()
	{
		// Iterates the live key set of a HashMap, so tables come back in hash order, not
		// submission order.
		return tableDataMap.keySet().iterator();
	}

	public TableDataMap getTableData(String tableName)
	{
		// Returns null for a table that no CUD entry named.
		return (TableDataMap)tableDataMap.get(tableName);
	}
		
	/**
	 * When the CUD_TABLE parameter is absent or empty, the mapper stays empty and getTableNames
	 * yields nothing.
	 */
	public AutoCUDDataMapper(HttpServletRequest request)
	{
		//chaque valeur de XRAUTOCUD est de la forme dataSourceName:tableName
		String[] cudArray=request.getParameterValues(Constants.CUD_TABLE);
		String tableName;
		String dataSourceName;
 		String primaryKeys;//format keyName:alias , keyName:alias ... 
 		String[] primaryKeyArray;
 		String[] updateColumnArray;
 		if (cudArray!=null && cudArray.length >0)
		{
 			for (int i=0; i < cudArray.length; i++)
			{
 				// For example, "ds1:ORDERS" gives dataSourceName "ds1" and tableName "ORDERS".
 				String[] cudData = cudArray[i].split(Constants.REGEX_COLON);
 				dataSourceName=cudData[0];
 				tableName=cudData[1];
				// The key and column lists are looked up by data source prefix, not by table, so
				// each data source carries its own lists.
				primaryKeys = request.getParameter(dataSourceName+Constants.CUD_TABLEKEY);

				String updateColumns =request.getParameter(dataSourceName+Constants.CUD_COLUMNS);
				// Each element keeps its name:alias form; gatherData uses only the part before the
				// colon.
				primaryKeyArray=primaryKeys.split(Constants.REGEX_COMMA);
				updateColumnArray=updateColumns.split(Constants.REGEX_COMMA);
				gatherData(request,tableName,dataSourceName,primaryKeyArray,updateColumnArray);
			}
		}
	}

	
	
	/**
	 * methode permettant de recuperer les informations des champs d'une table d'un formulaire http
	 * Ces informatons seront stockees dans une collection de type Map
	 * @param request
	 * @param tableName
	 * @param dataSourceName prefixe des parametres de la table dans la requete
	 * @param primaryKeyArray colonnes clefs, au format nom:alias
	 * @param updateColumns colonnes impactees par la CUD, au format nom:alias
	 */
	public void gatherData(HttpServletRequest request,String tableName,String dataSourceName,String[] primaryKeyArray,String[] updateColumns)
	{
		// Maps each column, and each key's origin field, to its whole array of submitted values,
		// with one value per row position in the request.
		Map columnDataNewMap=new HashMap();
		List pkColumns=new ArrayList();
		String updateCol=null;

		for (int i=0; i < updateColumns.length;i++)
		{
			// The alias is dropped, and the parameter name is the prefix plus the column, e.g.
			// "ds1" + "PRICE" gives "ds1PRICE".
			updateCol=updateColumns[i].split(Constants.REGEX_COLON)[0];
			// A column missing from the request is stored as null, and the second pass turns that
			// into a null value in every row.
			columnDataNewMap.put(updateCol,request.getParameterValues(dataSourceName+updateCol));
		}

		//ajout des champs <clef>__origin permettant d'avoir l'origine de l'enregistrement
		for (int j = 0; j < primaryKeyArray.length; j++)
		{
			String[] pkDBColumn=primaryKeyArray[j].split(Constants.REGEX_COLON);

			// For keys, only the origin field is read; the key column itself is read only if it is
			// also listed among the update columns. pkColumns keeps the bare key names.
			String pkDBColumnOrigin=pkDBColumn[0] + Constants.ORIGINAL_APPENDIX;
			columnDataNewMap.put(pkDBColumnOrigin, request.getParameterValues(dataSourceName+pkDBColumnOrigin));
			pkColumns.add(pkDBColumn[0]);
		}
		
		List insertData = new ArrayList();
		List updateData = new ArrayList();
		List deleteData = new ArrayList();
		List unchangedData = new ArrayList();

		//table pivot uniquement pour connaitre le type de cud
		String[] pivotForCudTypeColumn=request.getParameterValues(dataSourceName+Constants.CUD_TYPE);
		// With no type parameter there are no rows, so the columns are read but land nowhere and
		// the table gets four empty lists.
		if (pivotForCudTypeColumn==null)
		{
			pivotForCudTypeColumn=new String[0];
		}
		// First pass: creates one empty map per row, in the list that matches the first character
		// of its type value, keeping request order within each list. A type character outside the
		// four cases creates no row.
		for (int j = 0; j < pivotForCudTypeColumn.length; j++)
		{
	
			switch (pivotForCudTypeColumn[j].charAt(0))
			{	
				case Constants.CUD_TYPE_INSERT:
				{
					Map rowData = new HashMap();				
					insertData.add(rowData);
					break;
				}
				case Constants.CUD_TYPE_UPDATE:
				{
					Map rowData = new HashMap();				
					updateData.add(rowData);
					break;
				}
				case Constants.CUD_TYPE_UNCHANGED:
				{
					Map rowData = new HashMap();				
					unchangedData.add(rowData);
					break;
				}
				case Constants.CUD_TYPE_DELETE:
				{
					Map rowData = new HashMap();				
					deleteData.add(rowData);
					break;
				}

				default:
					break;
			}
		}
		String columnName = null;
		// Second pass: for each column, walks the type array again with one counter per list, so
		// the n-th insert marker always reaches the n-th insert map from the first pass.
		for (Iterator colIt = columnDataNewMap.entrySet().iterator();colIt.hasNext();)
		{
			Map.Entry entry = (Map.Entry) colIt.next();
			columnName = (String) entry.getKey();
			String[] columnValues = (String[]) entry.getValue();
			// Putting an explicit null keeps the key set the same in every row, even for a column
			// the form never sent.
			if (columnValues==null || columnValues.length==0)
			{
				int j = 0;
				int idxI = 0;
				int idxU = 0;
				int idxD = 0;
				int idxR = 0;
				for (; j < pivotForCudTypeColumn.length; j++)
				{
					switch (pivotForCudTypeColumn[j].charAt(0))
					{
						case Constants.CUD_TYPE_INSERT:
						{
							Map rowData = (Map)insertData.get(idxI++);
							rowData.put(columnName,null);
							break;
						}
						case Constants.CUD_TYPE_UPDATE:
						{
							Map rowData = (Map)updateData.get(idxU++);				
							rowData.put(columnName,null);
							break;
						}
						case Constants.CUD_TYPE_UNCHANGED:
						{
							Map rowData = (Map)unchangedData.get(idxR++);				
							rowData.put(columnName,null);
							break;
						}
						case Constants.CUD_TYPE_DELETE:
						{
							Map rowData = (Map)deleteData.get(idxD++);				
							rowData.put(columnName,null);
							break;
						}
		
						default:
							break;
					}
				}				
			}
			else
			{				
				int j = 0;
				int idxI = 0;
				int idxU = 0;
				int idxD = 0;
				int idxR = 0;
				
				for (; j < pivotForCudTypeColumn.length; j++)
				{
					switch (pivotForCudTypeColumn[j].charAt(0))
					{
						case Constants.CUD_TYPE_INSERT:
						{
							Map rowData = (Map)insertData.get(idxI++);
							// If the value array is shorter than the type array, the trailing rows
							// get null. A value at a position whose type matched no case is
							// skipped.
							rowData.put(columnName,j < columnValues.length ? columnValues[j] : null);
							break;
						}
						case Constants.CUD_TYPE_UPDATE:
						{
							Map rowData = (Map)updateData.get(idxU++);				
							rowData.put(columnName,j < columnValues.length ? columnValues[j] : null);
							break;
						}
						case Constants.CUD_TYPE_UNCHANGED:
						{
							Map rowData = (Map)unchangedData.get(idxR++);
							rowData.put(columnName,j < columnValues.length ? columnValues[j] : null);
							break;
						}
						case Constants.CUD_TYPE_DELETE:
						{
							Map rowData = (Map)deleteData.get(idxD++);
							rowData.put(columnName,j < columnValues.length ? columnValues[j] : null);
							break;
						}
		
						default:
							break;
					}
				}
			}
		}
		// When the table already exists, the rows are appended and the first call's pkColumns are
		// kept; this call's key list is ignored.
		TableDataMap td = (TableDataMap)tableDataMap.get(tableName);
		if (td!=null)
		{
			td.getInsertData().addAll(insertData);
			td.getUpdateData().addAll(updateData);
			td.getDeleteData().addAll(deleteData);
			td.getUnchangedData().addAll(unchangedData);
		}
		else
		{
			// The setters are private, so only the enclosing mapper can build and fill an entry.
			td = new TableDataMap(pkColumns);
			td.setTableName(tableName);
			td.setInsertData(insertData);
			td.setDeleteData(deleteData);
			td.setUpdateData(updateData);
			td.setUnchangedData(unchangedData);
			tableDataMap.put(tableName,td);
		}
	}

	/**
	 * Holds one table's rows split by CUD type. The getters return the stored lists themselves, so
	 * a caller that changes them changes the mapper's data.
	 */
	public class TableDataMap
	{
		private String tableName;

		private List pkColumns;
		private List insertData;
		private List updateData;
		private List deleteData;
		private List unchangedData;

		private TableDataMap(List pkColumns)
		{
			this.pkColumns = pkColumns;
		}

		public List getPkColumns()
		{
			return pkColumns;
		}

		public String getTableName()
		{
			return tableName;
		}

		private void setTableName(String tableName)
		{
			this.tableName = tableName;
		}

		/**
		 * Builds a new list each call, in the order insert, update, delete, unchanged; the row
		 * maps inside are shared, not copied.
		 */
		public List getAllData()
		{
			List allData = new ArrayList();
			allData.addAll(insertData);
			allData.addAll(updateData);
			allData.addAll(deleteData);
			allData.addAll(unchangedData);
			return allData;
		}

		public List getInsertData()
		{
			return insertData;
		}

		private void setInsertData(List insertData)
		{
			this.insertData = insertData;
		}

		public List getUpdateData()
		{
			return updateData;
		}

		private void setUpdateData(List updateData)
		{
			this.updateData = updateData;
		}

		public List getDeleteData()
		{
			return deleteData;
		}

		private void setDeleteData(List deleteData)
		{
			this.deleteData = deleteData;
		}

		public List getUnchangedData()
		{
			return unchangedData;
		}

		private void setUnchangedData(List unchangedData)
		{
			this.unchangedData = unchangedData;
		}
	}

	/**
	 * For each table, prints each category's rows as "column : value" lines, with a blank line
	 * between rows. The casts to String hold because gatherData stores only request strings or
	 * null.
	 */
	public String toString()
	{
		StringBuffer message=new StringBuffer();
		Iterator tableIterator = getTableNames();
		TableDataMap td = null;
		String tableName = null;
		List insertData = null;
		Map rowData=null;
		Set entrySet = null;
		String key = null;
		String value = null;
		List updateData = null;
		List deleteData = null;
		List unchangedData = null;
		while (tableIterator.hasNext())
		{
			tableName = (String)tableIterator.next();
			message.append("_____ tableName : "+tableName);
			message.append("\n");
			message.append("\n");
			message.append("insertData ----------------------------------------------------------- ");
			message.append("\n");
			td = getTableData(tableName);
			insertData = td.getInsertData();
			for ( int i=0; i<insertData.size(); i++)
			{
				rowData=(Map)insertData.get(i);
				entrySet = rowData.keySet();
				for (Iterator iter = entrySet.iterator(); iter.hasNext();)
				{
					key = (String) iter.next();
					value = (String)rowData.get(key);
					message.append(key + " : " + value);
					message.append("\n");
				}
				message.append("\n");
				message.append("\n");
			}
			message.append("--------------------------------------------------------------------\n");
			message.append("\n");
			message.append("updateData ---------------------------------------------------------- ");
			message.append("\n");
			updateData=td.getUpdateData();
			for ( int i=0; i<updateData.size(); i++)
			{
				rowData=(Map)updateData.get(i);
				entrySet = rowData.keySet();
				for (Iterator iter = entrySet.iterator(); iter.hasNext();)
				{
					key = (String) iter.next();
					value = (String)rowData.get(key);
					message.append(key + " : " + value);
					message.append("\n");
				}
				message.append("\n");
				message.append("\n");
			}
			message.append("---------------------------------------------------------------------\n");
			message.append("\n");
			message.append("deleteData ----------------------------------------------------------- ");
			message.append("\n");
			deleteData=td.getDeleteData();
			for ( int i=0; i<deleteData.size(); i++)
			{
				rowData=(Map)deleteData.get(i);
				entrySet = rowData.keySet();
				for (Iterator iter = entrySet.iterator(); iter.hasNext();)
				{
					key = (String) iter.next();
					value = (String)rowData.get(key);
					message.append(key + " : " + value);
					message.append("\n");
				}
				message.append("\n");
				message.append("\n");
			}
			message.append("---------------------------------------------------------------------\n");
			message.append("\n");
			// The delete section gets two separator lines before the unchanged section.
			message.append("---------------------------------------------------------------------\n");
			message.append("\n");
			message.append("unchangedData ----------------------------------------------------------- ");
			message.append("\n");
			unchangedData=td.getUnchangedData();
			for ( int i=0; i<unchangedData.size(); i++)
			{
				rowData=(Map)unchangedData.get(i);
				entrySet = rowData.keySet();
				for (Iterator iter = entrySet.iterator(); iter.hasNext();)
				{
					key = (String) iter.next();
					value = (String)rowData.get(key);
					message.append(key + " : " + value);
					message.append("\n");
				}
				message.append("\n");
				message.append("\n");
			}
			message.append("---------------------------------------------------------------------\n");
			message.append("\n");
		}
		return message.toString();
	}
}
