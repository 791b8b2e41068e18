/*
 * Reads the Mongo host, port and spreadsheet path from the properties file named by args[0], then
 * walks the rows of the workbook's first sheet. Column 0 holds a userName and column 1 an external
 * login id. For each row with both cells, the first USER document with that userName gets
 * aadLoginId set to the id, localUser set to false and passwdHash emptied. Rows with no matching
 * user are skipped without a message. The Mongo client is opened before the workbook and closed in
 * finally after it.
 */
package Utility.com.parablu;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.bson.Document;

public class UpdateOktaOrAADLoginId {

	public static void main(String[] args) throws Exception {
			updateLoginId(args);		 
	    }
    
	private static void updateLoginId(String[] args) throws ConfigurationException, IOException {
		PropertiesConfiguration config = null;
        config = new PropertiesConfiguration(args[0]);
       
        String mongoIP=config.getProperty("mongoIP").toString();
        String mongoPort = config.getProperty("mongoPort").toString();
        String inputFile = config.getProperty("inputFile").toString();

        // All three settings are required; the run aborts before any connection is made if one is
        // blank.
        if (StringUtils.isEmpty(mongoIP) || StringUtils.isEmpty(mongoPort) || StringUtils.isEmpty(inputFile)) {
                System.out.println("mongoIP, port or inputFile cannot be empty in config file...Please configure and run again");
                throw new ArrayIndexOutOfBoundsException();
        }

		System.out.println("mongo IP:"+mongoIP);
        	
        	MongoClientURI uri = new MongoClientURI("mongodb://<username>:<password>@"+mongoIP+":"+mongoPort+"/parablu001");
            MongoClient client = new MongoClient(uri);
            MongoDatabase db = client.getDatabase(uri.getDatabase());
            MongoCollection userCollection = db.getCollection("USER");                            
            System.out.println("connectivity success ");
            try { 
               
                   // The stream and the workbook are closed when the block exits, even on failure.
                   try( InputStream inp =  new FileInputStream(inputFile); Workbook wb = WorkbookFactory.create(inp)){
                       // Only the first sheet is read; any other sheets are ignored.
                       Sheet sheet = wb.getSheetAt(0);
                       // getLastRowNum is the zero-based index of the last row, hence the <= in
                       // the loop: rows stored at 0 to 9 give 9 and the loop visits 0 to 9.
                       int rowCount = sheet.getLastRowNum();
                       System.out.println(sheet.getLastRowNum());
                       // Row 0 is handled like any other row, so a header row changes nothing
                       // unless its first cell happens to match a userName.
                       for (int i = 0; i <= rowCount; i++) {
                    	   Row row = sheet.getRow(i);
                    	   // blank rows are not stored in the sheet
                    	   if(row == null) {
                    		   continue;
                    	   }
                    	   Cell cell1 = row.getCell(0);
                    	   Cell cell2 = row.getCell(1);
                    	   if(cell1 != null && cell2 != null) {
                    	   // toString yields the cell's text form; a numeric cell comes out as a
                    	   // double, so 123 becomes "123.0" and is matched as such.
                    	   String userName = cell1.toString().trim();                    	   
                    	   String oktaId = cell2.toString().trim();                             
                    	   System.out.println("user id : "+userName);
                    	   System.out.println("user okta  id : "+oktaId);
                    	   // The match is exact and case-sensitive on the trimmed name, and only
                    	   // the first matching document is used.
                    	   Document user = (Document) userCollection.find(new Document("userName", userName)).first();
                    	   if(user != null) {
                    		  BasicDBObject userSearchQuery = new BasicDBObject();
                              userSearchQuery.append("_id", user.get("_id"));
                             
                              // switch the user to external login and clear the local password
                              BasicDBObject updateFields = new BasicDBObject();
                              BasicDBObject updateQuery = new BasicDBObject();
                              updateFields.append("aadLoginId", oktaId); 
                              updateFields.append("localUser", false); 
                              updateFields.append("passwdHash", ""); 
                              updateQuery.append("$set", updateFields);
                              // Updating by _id with fixed values means running the same file
                              // again leaves the same end state.
                              userCollection.updateOne(userSearchQuery, updateQuery); 
                    	   }                    	                              
                    	   }
                       }
                       System.out.println("Done successfully.....");
                    }
                }
             finally {
            client.close();
            }
        
	}
}
