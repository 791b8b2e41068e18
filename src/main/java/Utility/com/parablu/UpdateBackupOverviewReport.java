/*
 * Reads the Mongo host and port from the properties file named by the first argument and connects
 * to the parablu001 database. It then walks every DEVICE_BACKUP_OVERVIEW document and copies the
 * active flag of the USER record with the same userName into that document's isUserActive field
 * whenever the two differ. The client is closed in finally whether the loop ends normally or
 * fails.
 */
package Utility.com.parablu;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class UpdateBackupOverviewReport {
	public static void main(String[] args) throws Exception {

		PropertiesConfiguration config = null;
        // args[0] is the path of the properties file; running with no argument throws
        // ArrayIndexOutOfBoundsException here.
        config = new PropertiesConfiguration(args[0]);
       
        // getProperty returns null for an absent key, so toString fails before the emptiness
        // check, which only catches keys that are present but blank.
        String mongoIP=config.getProperty("mongoIP").toString();
        String mongoPort = config.getProperty("mongoPort").toString();
        if (StringUtils.isEmpty(mongoIP) || StringUtils.isEmpty(mongoPort)) {
                System.out.println("mongoIP, mongoPort, cloudName cannot be empty in config file...Please configure and run again");
                throw new ArrayIndexOutOfBoundsException();
        }
		System.out.println("mongo IP:"+mongoIP);
		System.out.println("mongoIP :"+mongoIP);
		System.out.println("ip :"+mongoPort);
			
	// The database name comes from the URI path, so uri.getDatabase() below yields parablu001.
	MongoClientURI uri = new MongoClientURI("mongodb://<username>:<password>@"+mongoIP+":"+mongoPort+"/parablu001");
    MongoClient client = new MongoClient(uri);
    MongoDatabase db = client.getDatabase(uri.getDatabase());
    MongoCollection userCollection = db.getCollection("USER");  
    MongoCollection deviceBkpOverviewCollection = db.getCollection("DEVICE_BACKUP_OVERVIEW");
    
    try {
    	FindIterable<Document> bkpoverviewReports = deviceBkpOverviewCollection.find();
    	for(Document doc:bkpoverviewReports) {
    		// first() gives the first matching user or null, so only one user record is consulted
    		// even if several share a userName.
    		Document user = (Document) userCollection.find(new Document("userName", doc.getString("userName"))).first();
    		// no matching user record, nothing to sync
    		if(user == null) {
    			continue;
    		}
    		// Unboxing the Boolean throws NullPointerException if the user has no active field,
    		// and that reaches the catch below.
    		boolean active = user.getBoolean("active");
    		// Comparing the string forms lets a missing isUserActive count as a mismatch: active
    		// true gives "true", a null field gives "null", and the document is updated to true.
    		if(!String.valueOf(active).equalsIgnoreCase(String.valueOf(doc.getBoolean("isUserActive")))) {
    			System.out.println("duuid"+doc.getObjectId("_id"));
    			System.out.println("userName....  "+doc.getString("userName")+"deviceName....  "+doc.getString("deviceName"));
    			System.out.println("existing value from user table...."+active+"  existing value from device backup overview table...."+doc.getBoolean("isUserActive"));
    			BasicDBObject bkpSearchQuery = new BasicDBObject();
			    bkpSearchQuery.append("_id", doc.getObjectId("_id"));

			    BasicDBObject updateFields = new BasicDBObject();
			    updateFields.append("isUserActive", active);

			    BasicDBObject updateDeviceQuery = new BasicDBObject();
			    updateDeviceQuery.append("$set", updateFields);
			    // Matching on _id hits only this document, and $set changes isUserActive alone,
			    // leaving the other fields as they were.
			    deviceBkpOverviewCollection.updateOne(bkpSearchQuery, updateDeviceQuery);
    		}
    	}
    	System.out.println(".........END...............");
    	}catch(Exception e) {
    		System.out.println("..........Failed............");
    		// The exception is rethrown after the message so the run still fails visibly; finally
    		// closes the client either way.
    		throw e;
    	} finally {
    		client.close();
    	}
	}
	
}
