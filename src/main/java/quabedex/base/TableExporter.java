package quabedex.base;

import java.io.File;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

import quabedex.base.misc.FileUtils;

/**
 * class implements a quick ad-hoc database table exporter.
 */
final class TableExporter
   {
   /**
    * the JDBC driver class name for connecting to the database.
    */
   private String driverClass;

   /**
    * the database user name.
    */
   private String user;

   /**
    * the database password.
    */
   private String password;

   /**
    * the runtime access for statements
    */
   private RessourceAccess resources;

   /**
    * ctor.
    *
    * @param resources the resource access object for directories
    * @param driverClass the JDBC driver class name for connecting to the database
    * @param user the database user name
    * @param password the database password
    */
   TableExporter(RessourceAccess resources, String driverClass, String user, String password)
      {
      super();

      this.resources = resources;
      this.driverClass = driverClass;
      this.user = user;
      this.password = password;
      }

   /**
    * perform the export.
    *
    * @param interview the interview that provides the mode
    * @param jdbcUrl the JDBC URL of the data table
    * @param tableName the name of the data table
    * @param errors list of error messages occurring during export 
    *
    * @return the CSV file
    */
   public final synchronized File exportTable(SurveyInterview interview, String jdbcUrl, String tableName, List<String> errors)
      {
      // The output file is named <mode>_<table>.csv and is overwritten.
      File ret = this.resources.resolveFile(String.format("%s_%s.csv", interview.getSurveyName(), tableName));

      Connection conn = null;
      PreparedStatement stmt = null;
      OutputStreamWriter writer = null;
      try
         {
         Class.forName(this.driverClass);
         conn = DriverManager.getConnection(jdbcUrl, this.user, this.password);
         // The table name is validated and quoted by quoteTableName; it cannot be a bind
         // parameter.
         String sql = String.format("SELECT * FROM %s;", quoteTableName(conn, tableName));
         stmt = conn.prepareStatement(sql);
         ResultSet rs = stmt.executeQuery();
         ResultSetMetaData metaData = rs.getMetaData();

         // export header to CSV file.
         StringBuilder buffer = new StringBuilder();
         for(int column=1; column<=metaData.getColumnCount(); column++)
            {
            // Column 1 is written as "@name" with its value quoted. Every other column must name
            // an interview variable, and it can expand to several CSV columns.
            if(column != 1)
               {
               QuestionVariable variableItem = interview.getVariable(metaData.getColumnName(column));

               String variableNames[] = variableItem.getNames();
               for(String variableName : variableNames)
                  {
                  buffer.append(variableName + ";");
                  }
               }
            else
               {
               buffer.append("@" + metaData.getColumnName(column) + ";");
               }
            }
         buffer.append("\n");

         // open CSV file for writing
         writer = FileUtils.openWriter(ret, false);
         writer.write(buffer.toString());

         // iterate over the result set
         while(rs.next())
            {
            buffer = new StringBuilder();
            for(int column=1; column<=metaData.getColumnCount(); column++)
               {
               if(column != 1)
                  {
                  QuestionVariable variableItem = interview.getVariable(metaData.getColumnName(column));
                  String columnValue = rs.getString(column);

                  String valueStrings[] = variableItem.getValueStrings(columnValue);
                  for(String valueString : valueStrings)
                     {
                     buffer.append(valueString + ";");
                     }
                  }
               else
                  {
                  String columnValue = rs.getString(column);
                  // Double quotes are replaced by single quotes so the value can be enclosed in
                  // quotes. A null value is written as an empty value.
                  if(columnValue == null)
                     columnValue = "";
                  columnValue = columnValue.replaceAll("\"", "'");

                  buffer.append("\"" + columnValue + "\";");
                  }
               }
            buffer.append("\n");
            writer.write(buffer.toString());
            }

         // close the result set
         rs.close();
         stmt.close();
         }

      // error handling
      catch(Exception e)
         {
         // Any failure returns null, and a partially written file may remain on disk.
         errors.add(e.getMessage());

         // don't return a csv file
         ret = null;
         }

      // cleanup
      finally
         {
         try
            {
            if(writer != null)
               writer.close();

            if(stmt != null)
               stmt.close();

            if(conn != null)
               conn.close();
            }
         catch(Exception e)
            {
            errors.add(e.getMessage());
            }
         }

      // return result
      return ret;
      }

   /**
    * build the table reference for a query. plain identifier parts are kept as
    * they are, all other parts are quoted as delimited identifiers.
    *
    * @param conn the database connection
    * @param tableName the (optionally schema qualified) table name
    * @return the table reference for the query
    * @throws SQLException if the name cannot be expressed as identifier
    */
   private static String quoteTableName(Connection conn, String tableName) throws SQLException
      {
      String quote = conn.getMetaData().getIdentifierQuoteString();
      boolean canQuote = quote != null && quote.trim().length() > 0;
      StringBuilder result = new StringBuilder();
      // A limit of -1 keeps empty parts, so "a..b" or a trailing dot is rejected.
      for(String part : tableName.split("\\.", -1))
         {
         if(result.length() > 0)
            result.append('.');
         // A plain identifier is used as is. Anything else is quoted, with embedded quote
         // characters doubled; if the driver has no quote string, it is rejected.
         if(part.matches("[A-Za-z_][A-Za-z0-9_$]*"))
            result.append(part);
         else if(canQuote && part.length() > 0)
            result.append(quote).append(part.replace(quote, quote + quote)).append(quote);
         else
            throw new SQLException("invalid table name: " + tableName);
         }
      return result.toString();
      }
   }
