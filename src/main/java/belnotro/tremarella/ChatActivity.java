/*
 * Shows the chat for one challenge between the stored user and another user, and keeps the
 * ListView in step with the server. onCreate loads the full history through CaricaMessaggi. Only
 * after that load succeeds does a MyThread start; every 3 seconds it posts VerificoMessaggi to the
 * main-thread MyHandler, which fetches new messages and appends those whose id the adapter doesn't
 * report as present. InviaMessaggio sends the typed text and appends the server's echo of it. All
 * three requests append to the one messaggi list behind the adapter, and onDestroy stops the
 * polling through a flag.
 */
package belnotro.tremarella;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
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

import belnotro.tremarella.adapters.Messaggi;
import belnotro.tremarella.lib.Params;
import belnotro.tremarella.model.Messaggio;

public class ChatActivity extends AppCompatActivity {
    SharedPreferences settings;
    /**
     * guid is the signed-in user read from preferences (empty when none is stored); to_guid and
     * id_sfida come from the launching Intent and scope every request to one challenge.
     */
    String guid, to_guid, id_sfida;
    ListView listView_messaggi;
    EditText testo_messaggio;
    ImageView invio_messaggio;
    Messaggi adapter;
    /**
     * The list handed to the adapter; every request path appends here and then calls
     * notifyDataSetChanged.
     */
    List<Messaggio> messaggi = new ArrayList<>();

    /**
     * Null until the history load succeeds, so VerificoMessaggi, which only the thread triggers,
     * always finds it set, while onDestroy must check it.
     */
    private MyThread thr;
    /** Set in onDestroy, so a history load that returns later starts no polling thread. */
    private boolean distrutta = false;
    /**
     * Created with the field initializers on the thread that builds the activity, so it is bound
     * to the main looper; MyThread posts its Runnables here, so VerificoMessaggi and the list
     * updates run on the UI thread.
     */
    private Handler handler = new MyHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        this.getSupportActionBar().hide();
        settings = getSharedPreferences("account_data",MODE_PRIVATE);
        guid = settings.getString("user_id","");
        id_sfida = getIntent().getStringExtra("id_sfida");
        to_guid = getIntent().getStringExtra("to_guid");
        listView_messaggi = (ListView) findViewById(R.id.lista_messaggi);
        adapter = new Messaggi(ChatActivity.this, messaggi, guid);
        listView_messaggi.setAdapter(adapter);
        testo_messaggio = (EditText) findViewById(R.id.testo_messaggio);
        invio_messaggio = (ImageView) findViewById(R.id.invio_messaggio);
        invio_messaggio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InviaMessaggio();
            }
        });

        // Polling is not started here but by CaricaMessaggi on success, so VerificoMessaggi never
        // runs before the history is in the list.
        CaricaMessaggi();
    }

    public void InviaMessaggio(){
        // Only a field that is exactly empty is skipped; text made only of spaces is still sent.
        if(testo_messaggio.getText().toString().equals("")) return;
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("from",guid);
        params.put("to",to_guid);
        params.put("messaggio",testo_messaggio.getText().toString());
        params.put("id_sfida", id_sfida);

        // Nothing is appended until the server answers, and the appended entry is built from the
        // response, so it carries the server's id, which the poller later passes to CheckIfExists.
        client.post(Params.SERVER_URL + "invia_messaggi", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    String decodedDataUsingUTF8 = new String(bytes, "UTF-8");
                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);
                        Boolean esito = jsonReturn.getBoolean("esito");
                        // A false esito, unparsable JSON, a missing field or a failed request all
                        // show the same toast and close the chat.
                        if(!esito){
                            Toast.makeText(ChatActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                            ChatActivity.this.finish();
                        } else {
                            testo_messaggio.setText("");
                            Messaggio m = new Messaggio();
                            m.setId(jsonReturn.getString("id"));
                            m.setUser_id(jsonReturn.getString("user_id"));
                            m.setFrom_user(jsonReturn.getString("from_user"));
                            m.setTo_user(jsonReturn.getString("to_user"));
                            m.setFrom_user_img(jsonReturn.getString("from_user_img"));
                            m.setTo_user_img(jsonReturn.getString("to_user_img"));
                            m.setFrom_user_name(jsonReturn.getString("from_user_name"));
                            m.setTo_user_name(jsonReturn.getString("to_user_name"));
                            m.setId_sfida(jsonReturn.getString("id_sfida"));
                            m.setMessaggio(jsonReturn.getString("messaggio"));
                            m.setData_ora(jsonReturn.getString("data_ora"));
                            // Appended at the end and then scrolled to, so the newest message
                            // shows at the bottom.
                            messaggi.add(m);
                            adapter.notifyDataSetChanged();
                            listView_messaggi.setSelection(adapter.getCount()-1);
                        }
                    } catch (JSONException e) {
                        Toast.makeText(ChatActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                        ChatActivity.this.finish();
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    Toast.makeText(ChatActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                    ChatActivity.this.finish();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(ChatActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                ChatActivity.this.finish();
            }
            @Override
            public void onRetry(int retryNo) {
            }
        });

    }

    /**
     * Fetches the whole history for the challenge; its success path is the only place a polling
     * thread is created.
     */
    public void CaricaMessaggi(){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("guid",guid);
        params.put("id_sfida", id_sfida);

        client.post(Params.SERVER_URL + "carica_messaggi", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    String decodedDataUsingUTF8 = new String(bytes, "UTF-8");
                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);
                        Boolean esito = jsonReturn.getBoolean("esito");
                        if(!esito){
                            Toast.makeText(ChatActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                            ChatActivity.this.finish();
                        } else {
                            // The messaggi value is read as text and parsed as a JSONArray; an
                            // empty array leaves the list unchanged but still lets polling start.
                            JSONArray array_messaggi = new JSONArray(jsonReturn.getString("messaggi"));
                            for(int j = 0; j < array_messaggi.length(); j++){
                                JSONObject msg = array_messaggi.getJSONObject(j);
                                Messaggio m = new Messaggio();
                                m.setId(msg.getString("id"));
                                m.setUser_id(msg.getString("user_id"));
                                m.setFrom_user(msg.getString("from_user"));
                                m.setTo_user(msg.getString("to_user"));
                                m.setFrom_user_img(msg.getString("from_user_img"));
                                m.setTo_user_img(msg.getString("to_user_img"));
                                m.setFrom_user_name(msg.getString("from_user_name"));
                                m.setTo_user_name(msg.getString("to_user_name"));
                                m.setId_sfida(msg.getString("id_sfida"));
                                m.setMessaggio(msg.getString("messaggio"));
                                m.setData_ora(msg.getString("data_ora"));
                                // History entries are appended without the id check that the poll
                                // path uses.
                                messaggi.add(m);
                            }
                            adapter.notifyDataSetChanged();
                            listView_messaggi.setSelection(adapter.getCount()-1);

                            if (!distrutta) {
                                thr = new MyThread(handler);
                                thr.start();
                            }
                        }
                    } catch (JSONException e) {
                        Toast.makeText(ChatActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                        ChatActivity.this.finish();
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    Toast.makeText(ChatActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                    ChatActivity.this.finish();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(ChatActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                ChatActivity.this.finish();
            }
            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

    /**
     * Runs on the main thread from MyThread's posted Runnable about every 3 s. Requests aren't
     * chained to responses, so a slow server can have several in flight. A failure, a false esito
     * or a parse error is ignored silently here, leaving the chat open for the next poll.
     */
    public void VerificoMessaggi(){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("guid",guid);
        params.put("id_sfida", id_sfida);

        client.post(Params.SERVER_URL + "nuovi_messaggi", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    String decodedDataUsingUTF8 = new String(bytes, "UTF-8");
                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);
                        Boolean esito = jsonReturn.getBoolean("esito");
                        if(esito){
                            JSONArray array_messaggi = new JSONArray(jsonReturn.getString("messaggi"));
                        boolean notifica = false;
                            for(int j = 0; j < array_messaggi.length(); j++){
                                JSONObject msg = array_messaggi.getJSONObject(j);
                                Messaggio m = new Messaggio();
                                m.setId(msg.getString("id"));
                                m.setUser_id(msg.getString("user_id"));
                                m.setFrom_user(msg.getString("from_user"));
                                m.setTo_user(msg.getString("to_user"));
                                m.setFrom_user_img(msg.getString("from_user_img"));
                                m.setTo_user_img(msg.getString("to_user_img"));
                                m.setFrom_user_name(msg.getString("from_user_name"));
                                m.setTo_user_name(msg.getString("to_user_name"));
                                m.setId_sfida(msg.getString("id_sfida"));
                                m.setMessaggio(msg.getString("messaggio"));
                                m.setData_ora(msg.getString("data_ora"));
                                /* verifico se questi messaggi sono già nella listview */
                                if(!adapter.CheckIfExists(msg.getString("id"))){
                                    // Entries whose id the adapter already reports are dropped.
                                    // For example, a poll returning ids 7 and 8, when 7 was
                                    // appended by InviaMessaggio, adds only 8 and sets notifica.
                                    messaggi.add(m);
                                    notifica = true;
                                }
                            }
                            // The adapter is notified here, where the list changes, and only when
                            // at least one new id was appended; MyHandler then scrolls to it.
                            if(array_messaggi.length() > 0 && notifica) {
                                adapter.notifyDataSetChanged();
                                // Goes through MyHandler's message queue rather than scrolling
                                // directly; the value 1 passes its fp > 0 test. When every id was
                                // already present, nothing is notified and the view isn't
                                // scrolled, so a user reading older messages stays put.
                                thr.InserisciMessaggi(1);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {


            }
            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

    /**
     * Background ticker: it touches neither the network nor the views itself and only posts work
     * to handler.
     */
    class MyThread extends Thread {
        private Handler handler;

        public MyThread(Handler handler) {
            this.handler = handler;
        }

        private boolean killMe = false;
        @Override
        public void run() {
            Looper.prepare();
            while (!killMe)
            {

                try {
                    // An interrupt only prints a trace; the loop then posts at once and goes back
                    // to sleep.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The Runnable runs on the main looper that handler is bound to, so
                // VerificoMessaggi and its request start there.
                handler.post( new Runnable() {
                    @Override
                    public void run() {
                        /* Eseguo in ogni momento questa sub */
                        if (!killMe) VerificoMessaggi();

                    }
                });

            }
            if (!killMe) { Looper.loop(); }
        }

        /**
         * The flag is read after each sleep and before each posted VerificoMessaggi, so none runs
         * after this is called.
         */
        private void killRunnable()     {  killMe = true;   }

        /**
         * Wraps f in a Bundle under key fp and queues it; MyHandler acts only when fp > 0. It is
         * called from VerificoMessaggi on the main thread, so the scroll happens on a later pass
         * of the main loop.
         */
        private void InserisciMessaggi(int f) {
            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("fp", f);
            msg.setData(b);
            handler.sendMessage(msg);
        }

    }

    /**
     * Serves two kinds of traffic. Runnables posted by MyThread are run by Handler's dispatch and
     * never reach handleMessage, while the data messages from InserisciMessaggi arrive here.
     */
    private class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            /* Questa è la parte di codice che viene eseguita quando il Thread emette un messaggio */
            Bundle bundle = msg.getData();
            // Messages without an fp key are ignored.
            if (bundle.containsKey("fp"))   {
                int value = bundle.getInt("fp");
                if  (value > 0)     {
                    /* se il flag dei messaggi è settato aggiorno la ListView*/
                    adapter.notifyDataSetChanged();
                    // Scrolls to the last item, where the new messages were appended.
                    listView_messaggi.setSelection(adapter.getCount()-1);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        /* Interrompo il Thread di controllo dei messaggi */
        distrutta = true;
        // thr is still null when the history load failed or hasn't answered. Otherwise the flag
        // ends the loop after its current sleep, within about 3 s, and any Runnable it posts
        // meanwhile does nothing.
        if(thr != null) {
            handler.removeCallbacks(thr);
            thr.killRunnable();
        }
        super.onDestroy();
    }
}
