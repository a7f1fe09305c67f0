/*
 * Sends this device's push registration id to a server and withdraws it again, using HTTP form
 * posts. register and update_register send regId and guid to register_notification and retry up to
 * five times, with a randomized wait that doubles after each failure. register also marks the
 * device as registered in GCMRegistrar once the server answers esito true. unregister makes one
 * attempt against unregister_notification and clears that flag only on esito true. All three go
 * through post, which sends the map as a form body and returns the reply parsed as JSON, or null
 * when the reply is not JSON.
 */
package belnotro.tremarella;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import belnotro.tremarella.lib.Params;

public final class ServerUtilities {
	
    /**
     * Upper bound on tries in the retry loops; five attempts mean at most four sleeps, because the
     * last failure breaks instead of waiting.
     */
    private static final int MAX_ATTEMPTS = 5;

    /**
     * Base of the first retry wait; a random 0-999 ms is added to it, and the wait then doubles
     * after each retry.
     */
    private static final int BACKOFF_MILLI_SECONDS = 2000;

    /**
     * Supplies the 0-999 ms jitter added to the first wait in both retry loops.
     */
    private static final Random random = new Random();

  
    /**
     * Does network I/O and Thread.sleep on the calling thread, so callers need a background
     * thread. A null reply, a non-200 status, an I/O error or esito false each count as one failed
     * attempt. A reply without a usable boolean esito instead undoes the GCM registration and
     * stops.
     */
    static void register(final Context context, final String regId,final String guid) {
    	
    	 String serverUrl = Params.SERVER_URL+"register_notification";
         Map<String, String> params = new HashMap<String, String>();
         params.put("regId", regId);
         params.put("guid", guid);

        // Example: nextInt returns 400, so the waits before attempts 2 to 5 are 2400, 4800, 9600
        // and 19200 ms, about 36 s in total.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);

        for (int i = 1; i <= MAX_ATTEMPTS; i++) {

            try {
            	
            	
            	// post throws IOException itself on connection errors and non-200 statuses, and
            	// returns null for a body that is not JSON, so both cases end up in the retry
            	// handler below.
            	JSONObject jsonObj = ServerUtilities.post(serverUrl, params);
            	
            	if(jsonObj==null)
            	{
            		throw new IOException("Errore");
            	}
            	else
            	{
            		// getBoolean throws JSONException when esito is absent or not a boolean, which
            		// bypasses the retry path entirely.
            		if(jsonObj.getBoolean("esito")==false)
            		{
            			throw new IOException("Errore");
            		}
            	}
            	
            	// Reached only after a reply with esito true; this is the flag GCMRegistrar
            	// reports as registered-on-server.
            	GCMRegistrar.setRegisteredOnServer(context, true);
            	break;
            	           	
            } 
            catch (IOException e) {
                // Retry with exponential backoff on any I/O or server error.

                if (i == MAX_ATTEMPTS) {
                    // No sleep after the final attempt; the method returns with the flag left
                    // unset.
                    break;
                }
                try {
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    // Interrupted - stop retrying.
                    Thread.currentThread().interrupt();
                    break;
                }
                // Doubled only after a completed sleep, which produces the 2x progression in the
                // example above.
                backoff *= 2;
            }
            catch (JSONException e) {
            	 e.printStackTrace();
            	 
            	 // A reply without esito is treated as a hard failure: the GCM registration is
            	 // undone rather than retried.
            	 GCMRegistrar.unregister(context);
                 break;
            }
        }
    }
    
    
    /**
     * Same request and retry schedule as register, but it takes no Context. Success only ends the
     * loop and records nothing locally, and a reply without esito just stops the loop without
     * unregistering.
     */
    public static void update_register(final String regId,final String guid) {
    	
   	 String serverUrl = Params.SERVER_URL+"register_notification";
        Map<String, String> params = new HashMap<String, String>();
        params.put("regId", regId);
        params.put("guid", guid);

       long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);

       for (int i = 1; i <= MAX_ATTEMPTS; i++) {

           try {
           	
           	
           	   JSONObject jsonObj = ServerUtilities.post(serverUrl, params);
           	
           	   if(jsonObj==null)
           	   {
           		     throw new IOException("Errore");
           	   }
           	   else
           	   {
           		     if(jsonObj.getBoolean("esito")==false)
           		     {
           			     throw new IOException("Errore");
           		     }
           	   }
           	   
           	   break;
           	        
           } 
           catch (IOException e) {
               // Retry with exponential backoff on any I/O or server error.

               if (i == MAX_ATTEMPTS) {
                   break;
               }
               try {
                   Thread.sleep(backoff);
               } catch (InterruptedException e1) {
                   // Interrupted - stop retrying.
                   Thread.currentThread().interrupt();
                   break;
               }
               backoff *= 2;
           }
           catch (JSONException e) {
           	 e.printStackTrace();
           	
                break;
           }
       }
   }
    
   /**
    * Single attempt with no retry. A null reply and esito false are both raised as JSONException
    * so they share the logged path. An IOException from post is caught with no action, which
    * leaves the registered-on-server flag unchanged.
    */
   static void unregister(final Context context, final String regId) {
    	
   	 String serverUrl = Params.SERVER_URL;
         Map<String, String> params = new HashMap<String, String>();
         params.put("regId", regId);
         
         try {
			JSONObject jsonObj = ServerUtilities.post(serverUrl+"unregister_notification", params);
			
			 if(jsonObj==null)
         	{
         		  throw new JSONException("Errore");
         	}
         	else
         	{
         		  if(jsonObj.getBoolean("esito")==true)
               {
         			  GCMRegistrar.setRegisteredOnServer(context, false);
               }
               else
               {
            	   throw new JSONException("Errore");
               }
         	}
         	
		} catch (JSONException e) {
			e.printStackTrace();
			
		} catch (IOException e) {
			
		}
    	       
   }
    
    
   /**
    * Joins params as key=value pairs separated by '&', in the map's iteration order, which a
    * HashMap does not fix. Throws IllegalArgumentException for a malformed endpoint, and
    * IOException for connection errors or any status other than 200. Returns null when a 200 body
    * is not valid JSON.
    */
   public static JSONObject post(String endpoint, Map<String, String> params) throws IOException {
	    
	    
	   	   JSONObject jsonObj = null;
	   	   
	   	   URL url;
	   	   
	   	   try {
	           url = new URL(endpoint);
	   	   } 
		   catch (MalformedURLException e) {
	           throw new IllegalArgumentException("invalid url: " + endpoint);
	       
	   	   }
	   
	   	   StringBuilder bodyBuilder = new StringBuilder();
	       
	   	   Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
	   	   
	   	   while (iterator.hasNext()) 
	       {
	           Map.Entry<String, String> param = iterator.next();
	           bodyBuilder.append(param.getKey()).append('=')
	                   .append(param.getValue());
	           // The separator goes only between pairs: {regId=a, guid=b} gives regId=a&guid=b (or
	           // the reverse order), never with a trailing '&'.
	           if (iterator.hasNext()) {
	               bodyBuilder.append('&');
	           }
	   	   }
	   
	       String body = bodyBuilder.toString();
	    
	       // The declared length must be the byte count, not the character count, because
	       // fixed-length streaming checks the bytes written against it; getBytes uses the
	       // platform default charset.
	       byte[] bytes = body.getBytes();
	    
	       HttpURLConnection conn = null;
	    
	       try {
	    	   conn = (HttpURLConnection) url.openConnection();
	           conn.setDoOutput(true);
	           conn.setUseCaches(false);
	           conn.setFixedLengthStreamingMode(bytes.length);
	           conn.setRequestMethod("POST");
	           conn.setRequestProperty("Content-Type",
	                   "application/x-www-form-urlencoded;charset=UTF-8");
	           // post the request
	           OutputStream out = conn.getOutputStream();
	           out.write(bytes);
	           out.close();
	        
	           // handle the response
	           int status = conn.getResponseCode();
	           // Any code other than 200, including other 2xx codes, becomes an IOException and so
	           // counts as a failed attempt for the callers.
	           if (status != 200) {
	          	 
	               
	               throw new IOException("Post failed with error code " + status);
	           }
	           
	           
	           BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));
	        	    
	           String aux = "";
	           String ritorno="";
	           
	           StringBuilder response= new StringBuilder();
	        	    
	           // readLine drops line terminators, so a multi-line body is joined into one line;
	           // JSON still parses because newlines outside strings are only whitespace.
	           while((aux = br.readLine()) != null) {
	        	  response.append(aux);
	           }
	           
	           ritorno = response.toString();
	           
	           try {
				 // A parse failure is logged and leaves jsonObj null instead of throwing.
				 jsonObj = new JSONObject(ritorno);
			   } 
	           catch (JSONException e) {
				 e.printStackTrace();
			   }
	    	   
		   }
	       
		   finally {
			  // Runs on every exit, including the non-200 throw; the null check covers the case
			  // where openConnection itself failed.
			  if (conn != null) {
			      conn.disconnect();
			  }
		   }
	       
	       return jsonObj;
	 }

  
}
