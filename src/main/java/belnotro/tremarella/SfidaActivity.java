/*
 * Lists the current user's challenges and starts new ones through form posts to the server.
 * CaricaSfide rebuilds the list on every onPostResume and whenever a DISPLAY_MESSAGE broadcast
 * arrives, refilling the sfide list given to the Sfide adapter. SfidaCasuale asks for a random
 * opponent and, if one is found, passes it to Sfida. Sfida creates the challenge, opens
 * SfidaActionActivity with its id and finishes this screen. Tapping a row opens the same activity
 * for an existing challenge, and every network or parse failure except "no opponent found" shows a
 * toast and closes this screen.
 */
package belnotro.tremarella;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnotro.tremarella.adapters.Sfide;
import belnotro.tremarella.lib.Params;
import belnotro.tremarella.model.Sfida;

public class SfidaActivity extends AppCompatActivity{
	
	TextView headerText;
	TextView subtitleText;
	TextView nsfida;
	
	Button sfidaCasualeButton;
	Button amiciButton;
	Button storico;
	ListView lista_sfide;
	
	Sfide sfide_adapter;

	SharedPreferences settings;
	
	/**
	 * Read once in onCreate from account_data and sent as guid in every request; it is an empty
	 * string when no user is stored.
	 */
	String user_id;
	
	/**
	 * Given to the Sfide adapter in onCreate and refilled in place by CaricaSfide, which then
	 * calls notifyDataSetChanged.
	 */
	List<Sfida> sfide= new ArrayList<Sfida>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sfida);
		getSupportActionBar().hide();
		settings = getSharedPreferences("account_data", MODE_PRIVATE);
		user_id = settings.getString("user_id", "");
		
		// Registered here and unregistered in onDestroy, so broadcasts trigger reloads for the
		// whole life of the activity, including while it is in the background.
		registerReceiver(mHandleMessageReceiver,
                new IntentFilter("belnotro.tremarella.DISPLAY_MESSAGE"));
		
		headerText = (TextView) findViewById(R.id.textView);
		subtitleText = (TextView) findViewById(R.id.textView2);
		nsfida = (TextView) findViewById(R.id.nsfida);
		
		sfidaCasualeButton = (Button) findViewById(R.id.button4);
		amiciButton = (Button) findViewById(R.id.button5);
		storico = (Button) findViewById(R.id.storico);
		
		lista_sfide =(ListView) findViewById(R.id.lista_sfide);
        sfide_adapter=new Sfide(this,sfide,user_id);
        lista_sfide.setAdapter(sfide_adapter);
		
		Typeface badaboom = Typeface.createFromAsset(getAssets(), "badaboom.ttf");
		headerText.setTypeface(badaboom);
		subtitleText.setTypeface(badaboom);
		nsfida.setTypeface(badaboom);
		sfidaCasualeButton.setTypeface(badaboom);
		amiciButton.setTypeface(badaboom);
		storico.setTypeface(badaboom);
		
		amiciButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(v.getContext(), AmiciActivity.class);
				startActivity(i);
				
			}
		});
		
		
		
		sfidaCasualeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SfidaCasuale();
				
				
			}
		});
		
		lista_sfide.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			  @Override
			  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			     // Reads the challenge id from the adapter item at the tapped position; this
			     // screen stays open behind SfidaActionActivity.
			     String id_sfida =  sfide_adapter.getItem(position).getId_sfida();
				 Intent sf = new Intent(SfidaActivity.this, SfidaActionActivity.class);
				 sf.putExtra("id_sfida", id_sfida);
				 startActivity(sf);
			
			  }
			});
		
		
		storico.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				 Intent sf = new Intent(SfidaActivity.this, StoricoSfideActivity.class);
				 startActivity(sf);
				
			}
		});
		
		
	}
	
	@Override
	protected void onPostResume() {
		// Cleared before the reload so rows from the previous visit are not kept while the request
		// runs. This also runs on the first resume, so the list loads without a separate call in
		// onCreate.
		sfide.clear();
		CaricaSfide();
		super.onPostResume();
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in onCreate; without it the receiver would outlive
		// the activity.
		unregisterReceiver(mHandleMessageReceiver);
		super.onDestroy();
	}
	
	private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getExtras().getString("id_sfida");
            WakeLocker.acquire(getApplicationContext());
        	
            WakeLocker.release();
            // Reloads the whole list from the server instead of applying the broadcast's content.
            CaricaSfide();
        }
    };
	
	/**
	 * Creates a challenge from user_id against user_sfidato. On esito true it opens
	 * SfidaActionActivity with the returned id_sfida and finishes. esito false, an unreadable body
	 * and an HTTP failure each show a network-error toast and also finish, so this screen closes
	 * in every outcome.
	 */
	public void Sfida(String user_sfidato)
	{
		
		 AsyncHttpClient client = new AsyncHttpClient();
	     RequestParams params = new RequestParams();
	     params.put("guid_sfidante", user_id);
	     params.put("guid_sfidato", user_sfidato);
	     client.post(Params.SERVER_URL+"sfida", params, new AsyncHttpResponseHandler() {
	    	 
	    	 @Override
	         public void onStart() {
	             // called before a request is started
	           
	         }
	         @Override
	         public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			   
	     	   try {
						
	     		       String decodedDataUsingUTF8 = new String(responseBody, "UTF-8" ); 
				 
					   try {
						
						   JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);
						   
						   // getBoolean throws if esito is missing, which leads to the
						   // JSONException branch with the same toast and finish.
						   Boolean esito = jsonReturn.getBoolean("esito");
						   
						   
						   if(!esito)
			    		   {
			    			   
			    			   Toast.makeText(SfidaActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
			    			   finish();
			    			   
			    		   }
			    		   else
			    		   {
			    			   
			    			   String id_sfida = jsonReturn.getString("id_sfida");
			    			   
			    			   Intent sf = new Intent(SfidaActivity.this, SfidaActionActivity.class);
			    			   sf.putExtra("id_sfida", id_sfida);
			    			   // The new screen is started before finish, so it takes this
			    			   // screen's place in the back stack.
			    			   startActivity(sf);
			    			   finish();
			    			   
			    		   }
						   
					   } 
					   catch (JSONException e) {
							
							Toast.makeText(SfidaActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
							finish();
							e.printStackTrace();
					   }
						
				   } 
	     	   catch (UnsupportedEncodingException e) {
						
						Toast.makeText(SfidaActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
						finish();
						e.printStackTrace();
				   }
	         }
	         
	         @Override
	         public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
	     
	        		// A failed HTTP request also closes the screen, the same as the other error
	        		// paths.
	        		Toast.makeText(SfidaActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
   			 		finish();
	         }
	         @Override
	         public void onRetry(int retryNo) {
	             // called when request is retried
	         }
	     });
	}
	
	/**
	 * Asks the server for a random opponent for user_id while a non-cancelable dialog covers the
	 * wait. esito true starts a second request through Sfida; esito false keeps this screen open.
	 */
	public void SfidaCasuale()
	{
		
		 AsyncHttpClient client = new AsyncHttpClient();
	     RequestParams params = new RequestParams();
	     params.put("guid",user_id );
	     client.post(Params.SERVER_URL+"sfida_casuale", params, new AsyncHttpResponseHandler() {
	    
	    	 // Each request's handler keeps its own dialog, so overlapping requests each dismiss
	    	 // only theirs.
	    	 ProgressDialog pdia;
	    	 
	    	 @Override
	         public void onStart() {
	             // called before a request is started
	    		 pdia = new ProgressDialog(SfidaActivity.this);
	 	         pdia.setMessage("Ricerca avversario in corso...");
	 	         // Not cancelable, so every outcome path below has to dismiss it.
	 	         pdia.setCancelable(false);
	 	         pdia.show();
	         }
	         @Override
	         public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			   
	     	   
	     	   try {
						
	     		       String decodedDataUsingUTF8 = new String(responseBody, "UTF-8" ); 
					
					   try {
							
						   JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);
						   
						   Boolean esito = jsonReturn.getBoolean("esito");
						   
						   // The only failure that keeps this screen open: the dialog is dismissed
						   // and the user can press the button again.
						   if(!esito)
						   {
							   pdia.dismiss();
							   Toast.makeText(SfidaActivity.this, "Nessun avversario trovato!!!", Toast.LENGTH_SHORT).show();
							   
						   }
						   else
						   {
							   String user_sfidato = jsonReturn.getString("user_sfidato");
							   // Sfida only queues its request, so this dialog closes before the
							   // challenge exists; Sfida's own handler then finishes the screen.
							   Sfida(user_sfidato);
							   pdia.dismiss();
							  
						   }
						
					   } 
					   catch (JSONException e) {
						
						pdia.dismiss();
						
						Toast.makeText(SfidaActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
						finish();
						e.printStackTrace();
						
					   }
						
				   } 
	     	   catch (UnsupportedEncodingException e) {
						
						pdia.dismiss();
						
						Toast.makeText(SfidaActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
						finish();
						e.printStackTrace();
				   }
				
				  }
	         
	         @Override
	         public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
	     
	        		pdia.dismiss();
	        		Toast.makeText(SfidaActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
   			 		finish();
	         }
	         @Override
	         public void onRetry(int retryNo) {
	             // called when request is retried
	         }
	     });
	}
	
	
	/**
	 * Fetches all challenges for user_id and rebuilds the list. It is called from both
	 * onPostResume and the broadcast receiver, so two loads can overlap. Each handler clears sfide
	 * in onStart and again just before filling, so the list holds only the last reply to arrive
	 * and rows do not pile up.
	 */
	public void CaricaSfide()
	{
		
		 AsyncHttpClient client = new AsyncHttpClient();
	     RequestParams params = new RequestParams();
	     params.put("guid",user_id );
	     
	     client.post(Params.SERVER_URL+"elenco_sfide", params, new AsyncHttpResponseHandler() {
	    
	    	 ProgressDialog pdia;
	    	 
	    	 @Override
	         public void onStart() {
	             // called before a request is started
	    		 sfide.clear();
	    		 pdia = new ProgressDialog(SfidaActivity.this);
	 	         pdia.setMessage("Attendere...");
	 	         pdia.setCancelable(false);
	 	         pdia.show();
	         }
	         @Override
	         public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			   
	     	   try {
						
	     		       String decodedDataUsingUTF8 = new String(responseBody, "UTF-8" ); 
				
					   try {
							
						  JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);
						  Boolean esito = jsonReturn.getBoolean("esito");
						  // esito false is treated like a network error and closes the screen. An
						  // empty sfide array is different: the screen stays open and shows the
						  // placeholder.
						  if(!esito)
						  {
							  pdia.dismiss();
							  Toast.makeText(SfidaActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
							  finish();	   
						  }
						  else
				    	  {
						      sfide.clear();
						      JSONArray array_sfide = new JSONArray(jsonReturn.getString("sfide"));
						      for(int j=0; j<array_sfide.length(); j++) 
						      {
						    	// Every key read below must be present in every item. A single
						    	// missing key throws JSONException, and the whole load ends in the
						    	// error toast and finish instead of skipping that item.
						    	JSONObject s = array_sfide.getJSONObject(j);
							    Sfida sf = new Sfida();
							    sf.setId_sfida(s.getString("id_sfida"));
							    sf.setGuid_sfidante(s.getString("guid_sfidante"));
							    sf.setGuid_sfidato(s.getString("guid_sfidato"));
							    sf.setImg_sfidante(s.getString("img_sfidante"));
							    sf.setImg_sfidato(s.getString("img_sfidato"));
							    sf.setSfidante(s.getString("sfidante"));
							    sf.setSfidato(s.getString("sfidato"));
							    sf.setStato(s.getString("stato"));
							    sf.setP_sfidante(s.getString("p_sfidante"));
							    sf.setP_sfidato(s.getString("p_sfidato"));
							    sf.setData_ora(s.getString("data_ora"));
							    sfide.add(sf);
							    
						      }
						      
						      // Notified once after the loop rather than once per added item.
						      sfide_adapter.notifyDataSetChanged();
						      // Chooses between the list and the placeholder: zero items leaves
						      // lista_sfide GONE and nsfida VISIBLE, while one or more items does
						      // the opposite.
						      if(sfide.size()>0)
						      {
						    	  lista_sfide.setVisibility(View.VISIBLE);
						    	  nsfida.setVisibility(View.GONE);
						      }
						      else
						      {
						    	  lista_sfide.setVisibility(View.GONE);
						    	  nsfida.setVisibility(View.VISIBLE);
						      }
						      // Dismissed last, after the visible view has been switched.
						      pdia.dismiss();
						    		   
						  }	
					   } 
					   catch (JSONException e) {
							
							pdia.dismiss();
							Toast.makeText(SfidaActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
							finish();
							e.printStackTrace();
					   }
						
				   } 
	     	   catch (UnsupportedEncodingException e) {
						pdia.dismiss();
						Toast.makeText(SfidaActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
						finish();
						e.printStackTrace();
				   }
	         }
	         
	         @Override
	         public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
	     
	        		pdia.dismiss();
	        		Toast.makeText(SfidaActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
   			 		finish();
	         }
	         @Override
	         public void onRetry(int retryNo) {
	             // called when request is retried
	         }
	     });
	}
	
}
