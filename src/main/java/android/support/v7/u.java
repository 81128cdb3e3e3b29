/*
 * Sends tracking, crash, widget-action, module and ad requests as HTTP POSTs. Each request runs in
 * its own AsyncTask, so network work happens on a worker thread and the listener or callback runs
 * on the main thread. The public static methods pack their arguments into a string array and
 * execute a new task. Most tasks build a JSON ref holding the w.a device object under "d", pass
 * its text through x.a into a form field named "ref", and post it to each server in v.a in turn
 * until one answers 200. Results come back as integer codes (0 for success), as a parsed JSON
 * response, or as a list of unsent widget actions that TrackUtils stores. A task keeps its inputs
 * in its own fields, except that WidgetActionTask adds to the list it is given; each task is
 * created, optionally given a listener, and executed once.
 */
package android.support.v7;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.appfireworks.android.re.AdCallback;
import com.appfireworks.android.track.TrackUtils;

/**
 * Only static entry points and nested task types; any state lives in the task objects the methods
 * create.
 */
public class u {


//////////////////////////////////////////////////////////////////////////////////
//////////////////function to initiate install and other events///////////////////
    /*
     * send install, open or close call
     * @param   type        INSTALL, OPEN, CLOSE or other
     * @param   apikey      the apikey
     * @param   sessionId   the session id
    */
    public static void requestByType( Context appContext, f type, String apikey, String sessionId, long timeToCallback, long timeForCompletion){

    	z.c("AppFireworks", "request, ctx, type, apikey called");

    	// For INSTALL both the URL path and the type are "install"; every other type, OPEN and
    	// CLOSE included, is posted to the "event" path.
    	String ptype = (type == f.INSTALL) ? "install" : "event";
    	String lname = (type == f.INSTALL) ? "install" : "event";

    	// req_name becomes the event name: "open" or "close", and "" for every other type. Because
    	// it is "" rather than null, buildEventRef still writes a one-element "e" array, so
    	// INSTALL posts one event whose "n" is "".
    	String req_name = "";
    	switch (type){
    		case OPEN:			req_name = "open";		break;
    		case CLOSE:			req_name = "close";		break;
    		default:								break;
    	}

    	//fire pixel
    	firePixel(appContext, lname, apikey, sessionId, ptype, req_name, 0, "", 0, "", "", "", timeToCallback, timeForCompletion);
    }

    /*
     * send event call
     * @param   type        INSTALL or EVENT
     * @param   apikey      the apikey
     * @param   sessionId   the session id
     * @param   name        name of event
    */
    public static void requestWithParams( Context appContext, f type, String apikey, String sessionId, String name, float cver, String group, int referrer, String category, String etype, String ctype, long timeToCallback, long timeForCompletion){

    	// Same mapping as requestByType. The caller's name is sent as the event name, so a null
    	// name leaves this path with no events array to fall back on.
    	String ptype = (type == f.INSTALL) ? "install" : "event";
    	String lname = (type == f.INSTALL) ? "install" : "event";
    	//fire pixel
    	firePixel(appContext, lname, apikey, sessionId, ptype, name, cver, group, referrer, category, etype, ctype, timeToCallback, timeForCompletion);
    }
    
/**
 * send a list of install events to the server
 * @param appContext
 * @param apikey
 * @param events        a list of events in JSON format
 * @param lis           a listener for the result
 */
    public static void requestInstall( Context appContext, String apikey, JSONArray events, final r lis){
	    // Passes only three parameters, so sendPixel's read of params[3] throws and the session,
	    // event name and all later fields stay null. That null name is what makes buildEventRef
	    // send the whole events array under "e".
	    z.c("AppFireworks", "request, ctx, apikey, events, lis, install - called");

	    //Create the request task passing it listener object
	    final AppRequestTask appTask = new AppRequestTask(appContext, events);
	    z.c("AppFireworks", "after AppRequestTask initialize");
	    // Without a listener the task still posts, and its result code is only logged.
	    if (lis != null){
	        appTask.setListener(lis);
	    }
	    
	    z.c("AppFireworks", "AppRequest obj initialized - going to execute now!!");
	    //go ahead and request install
	    String ptype = "install";
    	String lname = "install";

        // The String[] is passed as execute's Object... array itself, so its runtime type stays
        // String[] and the cast in doInBackground succeeds. A new task is built on every call
        // because an AsyncTask can be executed only once.
        appTask.execute(new String[] { lname, apikey, ptype });
    }


    /**
     * send a list of event calls to the server
     * @param appContext
     * @param apikey
     * @param events        a list of events in JSON format
     * @param lis           a listener for the result
     */
    public static void requestEvents( Context appContext, String apikey, JSONArray events, final r lis){
	    // Same flow as requestInstall but posts to the "event" path, so the URL becomes server +
	    // apikey + "/event".
	    z.c("AppFireworks", "request, ctx, apikey, events, lis, request - called");

	    //Create the request task passing it listener object
	    final AppRequestTask appTask = new AppRequestTask(appContext, events);
	    if (lis != null){
	        appTask.setListener(lis);
	    }
	    
	    z.c("AppFireworks", "AppRequest obj initialized - going to execute now!!");
	    //go ahead and request events
	    String ptype = "event";
    	String lname = "event";

        appTask.execute(new String[] { lname, apikey, ptype });
    }
////////////////////////////////////////////////////////////////////////////////////
////////////////////////////// widget request /////////////////////////////////

    /*
     * request an app module
     * @param   type        MODULE
     * @param   s_url       the url
     * @param   apikey      the apikey
     * @param   category    the module category, "welcome" when empty
    */
    public static boolean requestWidget( Context appContext, f type, String s_url, String apikey, String category, final r lis){

    	z.c("AppFireworks", "ctx, type, url, apikey called");

    	// Returns false, and starts no task, for any type other than MODULE. True only means a
    	// task was started; the module itself arrives later through lis.
    	boolean didFire = true;
        if (type == f.MODULE){
    		String ptype;
    		// A null or empty category is sent as "welcome".
    		ptype = (category == null || category.equals("")) ? "welcome" : category;
        	    	
	    	final WidgetRequestTask wTask = new WidgetRequestTask(appContext);
	    	if (lis != null){
	    		wTask.setListener(lis);
	    	}
	    	// The "m" names the ref entry that holds the category, giving {"d": device, "m": {"p":
	    	// category}}.
	    	wTask.execute(new String[] { s_url, apikey, "m", ptype });
	    }
    	else{
			z.c("AppFireworks", "requestWidget called, but type is not widget!!!");
    		didFire = false;
    	}
    	
    	return didFire;
    }
////////////////////////////////////////////////////////////////////////////////////
////////////////////////////// widget actions /////////////////////////////////

    /*
     * send widget action tracking urls
     * @param   s_url           the new tracking url, or null to send the pending ones
     * @param   wActions        pending actions
     * @param   retryEnabled    whether the real-time tracking url is re-tried
    */
    public static boolean requestWActions( Context appContext, String s_url, ArrayList wActions, String apikey, boolean retryEnabled, final r lis){

    	z.c("AppFireworks", "ctx, type, url, apikey called");

    	// The task keeps the wActions list itself, not a copy, so a new URL is appended to the
    	// caller's list in place.
    	final WidgetActionTask actions = new WidgetActionTask(appContext, wActions, lis);
    	actions.setRetryEnabled(retryEnabled);

    	// With no URL an empty array is passed. sendTrackingUrls then only resends pending
    	// entries, and returns null when there are none.
    	if (s_url == null)
    		actions.execute(new String[0]);
    	else
    		actions.execute(new String[] { s_url });

    	// Always true, because delivery happens later on the task's worker thread.
    	return true;

    }
    

    /**
     * send a crash report to the server
     * @param appContext
     * @param apikey
     * @param crash_events
     * @param lis
     */
    public static void requestCrashReport( Context appContext, String apikey, JSONArray crash_events, final r lis){

	    //Create the crash report task passing it listener object
	    final CrashReportTask crashTask = new CrashReportTask(appContext, crash_events);
	    // Crash events are posted under "c", next to the device object "d", to each server's
	    // "crash" path.
	    if (lis != null){
	        crashTask.setListener(lis);
	    }

        crashTask.execute(new String[] { apikey });
    }

///////////////////////////////////////////////////////////////////////////////
    
//    private func to fire pixel
    private static void firePixel(Context appContext, String lname, String apikey, String sessionId, String ptype, String name, float cver, String group, int referrer, String category, String etype, String ctype, long timeToCallback, long timeForCompletion){
    	//invoke the app request task
        new AppRequestTask(appContext).execute(new String[] { lname, apikey, ptype, sessionId, name, "" + cver, group, "" + referrer, category, etype, ctype, "" + timeToCallback, "" + timeForCompletion });
    }
    
////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////
//////////////////////// app event request task ////////////////////////////////
    
    private static class AppRequestTask extends AsyncTask<Object, Void, Object>{
    	/**
    	 * Each task keeps its own context and events, so a later construction leaves tasks that
    	 * are queued but have not yet run unchanged.
    	 */
    	private Context appContext;
    	/**
    	 * Null unless the two-argument constructor is used; it is read only when the task runs,
    	 * not when it is built.
    	 */
    	private JSONArray events;
    	/**
    	 * Set before execute and read on the main thread in notifyListener.
    	 */
    	private r listener;

        @Override
		protected Object doInBackground(Object... params) {
			// Runs on the worker thread; the int code from sendPixel is boxed to Integer and
			// unboxed again in onPostExecute.
			return sendPixel((String[])params);
		}

        @Override
		protected void onPostExecute(Object result) {
			// Runs on the main thread after doInBackground returns.
			notifyListener((Integer)result);
		}

		/**
		 * Leaves events null, so a task made this way sends no events list.
		 */
		public AppRequestTask(Context context ){
            z.c("AppFireworks", "AppRequestTask constructor1 called");
    		appContext = context;
    	}

    	/**
    	 * Used for batch sends; the events array is kept by reference and turned into text only
    	 * when the task runs.
    	 */
    	public AppRequestTask(Context context, JSONArray events ){
            z.c("AppFireworks", "AppRequestTask constructor2 called");
    		appContext = context;
    		this.events = events;
    	}
    	
    	public void setListener(r listener) {
			this.listener = listener;
		}

        /**
         * Always includes "d"; "e" holds a one-element array for a named event, or this task's
         * events array when name is null.
         */
        private JSONObject buildEventRef( String name, String verName, String verDouble, String verGroup, String category, String type, String appName, String ctso, String ctsl, String s_id )
        {
            JSONObject refObject = new JSONObject();

            try
            {
                // An exception here is swallowed, so the event part below is still built.
                refObject.put("d", w.a(appContext));
            }
            catch(JSONException ignored){}

            if (name != null)
            {
                try
                {
                    // Values reach these keys in the order sendPixel reads them. For a
                    // requestWithParams call, the referrer lands in "v", cver in "cv", group in
                    // "g", the etype argument in "c", the ctype argument in "ct", the category
                    // argument in "r", and the two time values in "tso" and "tsl".
                    JSONObject eventObject = new JSONObject();

                        eventObject.put("n",   name);
                        eventObject.put("v",   verName);
                        eventObject.put("cv",  verDouble);
                        eventObject.put("g",   verGroup);
                        eventObject.put("c",   category);
                        eventObject.put("ct",  type);
                        eventObject.put("r",   appName);
                        // Whole seconds since the epoch, truncated by the cast to int; for example
                        // 1,700,000,999 ms becomes 1,700,000.
                        eventObject.put("ts",  (int)(Calendar.getInstance().getTimeInMillis()/1000));
                        eventObject.put("tso", ctso);
                        eventObject.put("tsl", ctsl);
                        eventObject.put("sid", s_id);

                    JSONArray eventArray = new JSONArray();
                            eventArray.put(eventObject);
                    // Any exception while filling the event skips "e" entirely, because the array
                    // is put only after every field has been added.
                    refObject.put("e", eventArray);

                    z.c("AppFireworks", "Event = " + eventObject.toString());
                }catch(Exception ignored){}
            }
            else // save multiple events
            {
                // Reached when name is null; a task without an events array puts no "e".
                z.c("AppFireworks", "Events = " + events);
                try {refObject.put("e", events);}
                catch (Exception ignored){}
            }
            return refObject;
        }

    	
    	/**
    	 * Returns 0 when some server answered 200. Returns 1 when there is no network or every
    	 * server failed or gave up, and 2 when the path name is empty.
    	 */
    	protected Integer sendPixel( String... params ){
    		int success = 1;
            z.c("AppFireworks", "AppRequestTask doInBackground");

            String lname = params[0];
    		String apikey = params[1];
            String type = params[2];
            String s_id = null;
            String e_name = null;
            String verName = null, verGroup = null, verDouble = null, ctype = null, category = null, etype = null, ctso=null, ctsl=null;
    		// Only the first three entries are required. When the array is shorter, the first
    		// out-of-range read throws and is swallowed, so that field and every field after it
    		// stay null; batch calls pass three entries, so all of these stay null.
    		try{
                s_id = params[3];
                e_name = params[4];
                verDouble = params[5];
    			verGroup = params[6];
    			verName = params[7];
    			ctype = params[8];
    			category = params[9];
    			etype = params[10];
                ctso = params[11];
                ctsl = params[12];

    		} catch (Exception ignored){}

    		//JSON object to be used to pass
    		JSONObject res = new JSONObject();
    		//making an array of name value pairs
            List<NameValuePair> ref_pairs = new ArrayList<NameValuePair>(2);

    		//build ref
            z.c("AppFireworks", "going to fire pixel for "+type+" - "+lname);

    		// No request is tried offline. The code stays 1, so the listener sees the same result
    		// as a total failure.
    		if (!TrackUtils.b(appContext)) {
    			z.c("AppFireworks", "No Internet");
    			success = 1;
    		}
    		else if (lname.equals("") || lname == null){
    			z.c("AppFireworks", "URL blank");
    			success = 2;
    		}
    		else {
	    		try {
                    JSONObject refValues = buildEventRef(e_name, verName, verDouble, verGroup, category, etype, ctype, ctso, ctsl, s_id);
                    z.a("AppFireworks", "Ref Values - " + refValues.toString());
                    // If building or encoding the ref throws, ref_pairs stays empty and the
                    // request below is still posted with an empty form body.
                    ref_pairs.add(new BasicNameValuePair("ref", x.a( refValues.toString() ) ) );
                } catch (Exception e) {
                    z.a("AppFireworks", e);
                }
	
	    		HttpParams params_eventReq = new BasicHttpParams();  
	    		params_eventReq.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
	    		// 3 s to connect and 5 s between reads; these params are shared by every client
	    		// made in the loops below.
	    		HttpConnectionParams.setConnectionTimeout(params_eventReq, 3000);
	    		HttpConnectionParams.setSoTimeout(params_eventReq, 5000);
                z.c("AppFireworks", "Going to make request now");

	    		// Try out each of the tracking Servers when the earlier ones don't return a 200
	    		for (String trackServer : v.a)
	    		{
                    // The key is appended directly to the server string; for example server S, key
                    // K and path event give S followed by "K/event".
                    String listener_url = trackServer + apikey + "/" + lname;
                    z.c("AppFireworks", "URL - " + listener_url);
                    HttpPost request = new HttpPost(listener_url);

                    try {
                        // The same request object and its form entity are reused for every retry
                        // against this server.
                        request.setEntity(new UrlEncodedFormEntity(ref_pairs));
                    }catch (Exception e){
                        z.a("AppFireworks", e);
                    }

                    // retry on a non-200 answer, give up on a connection error
                    int attempt = 0;
                    // Up to 10 tries per server. A non-200 bumps the count and loops; a 200 sets
                    // the code to 0 and an exception leaves it, and both reach the break, so a
                    // connection error moves straight on to the next server.
                    while (attempt < 10)
                    {

                        // A fresh client is made for each try. The finally shuts its connection
                        // manager down even when continue is taken, so no connection outlives a
                        // try.
                        HttpClient client = new DefaultHttpClient(params_eventReq);
                        try {
                            HttpResponse resp = client.execute(request);
                            z.a("AppFireworks", "Url executed (" + listener_url + "), Response - " + resp.getStatusLine().getStatusCode());

                            if (resp.getStatusLine().getStatusCode() != 200) {
                                attempt++;
                                continue;
                            }
                            success = 0;

                        } catch (Exception e) {
                            z.b("AppFireworks", "Could not connect to server - " + e.getMessage());
                        } finally {
                            client.getConnectionManager().shutdown();
                        }
                        break;
    				}

                    // Stops at the first server that answered 200; otherwise the next entry in v.a
                    // is tried with the same form body.
                    if (success == 0)
                        break;
                }
    		}
    		return success;
    	}
    	
		/**
		 * Called on the main thread. Success is reported as a null list, and a failure as a
		 * one-element list holding the code as text, for example "1" or "2".
		 */
		protected void notifyListener(Integer result) {
			z.c("AppFireworks", "background Task completed - " + result);

			if (listener != null){
                if (result == 0) listener.a(null);
                else
                {
                    ArrayList<Object> eventResults = new ArrayList<Object>();
                    eventResults.add("" + result);
                    listener.a(eventResults);
                }
			}
		}
    }
///////////////////////// crash report task /////////////////////////

    private static class CrashReportTask extends AsyncTask<Object, Void, Object>{
        private Context appContext;
        /**
         * Sent as-is under "c" and read only when the task runs.
         */
        private JSONArray crashEvents;
        private r listener;

        @Override
        protected Object doInBackground(Object... params) {
            return sendCrashReport((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            notifyListener((Integer)result);
        }

        public CrashReportTask(Context context , JSONArray crashEvents ){

            appContext = context;
            this.crashEvents = crashEvents;
        }

        public void setListener(r listener) {
            this.listener = listener;
        }

        /**
         * Same codes and retry scheme as sendPixel, without code 2: 0 on a 200 from some server,
         * otherwise 1.
         */
        protected Integer sendCrashReport( String... params ){
            int success = 1;
            String apikey = params[0];

            // Offline, nothing is sent and the code stays 1.
            if (!TrackUtils.b(appContext)) {
                z.c("AppFireworks", "No Internet");
            }
            else {

                //JSON object to be used to pass
                final JSONObject refValues = new JSONObject();
                //making an array of name value pairs
                final List<NameValuePair> ref_pairs = new ArrayList<NameValuePair>(2);

                // Any failure here is swallowed and leaves the form empty; the post below still
                // goes out without a "ref" field.
                try {
                    JSONObject refJSON = w.a(appContext);
                    z.c("AppFireworks", "Crash D = " + refJSON );
                    z.c("AppFireworks", "Crash C = " + crashEvents );

                    refValues.put("d", refJSON);
                    refValues.put("c", crashEvents);
                    ref_pairs.add(new BasicNameValuePair("ref", x.a(refValues.toString())));

                } catch (Exception e) {}


                HttpParams params_eventReq = new BasicHttpParams();
                params_eventReq.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
                HttpConnectionParams.setConnectionTimeout(params_eventReq, 3000);
                HttpConnectionParams.setSoTimeout(params_eventReq, 5000);

                // Try out each of the tracking Servers when the earlier ones don't return a 200
                for (int i = 0; i < v.a.length; i++)
                {
                    String trackServer = v.a[i];
                    String serverURL = trackServer + apikey + "/" + "crash";
                    HttpPost request = new HttpPost(serverURL);
                    try {
                        request.setEntity(new UrlEncodedFormEntity(ref_pairs));
                    }catch (Exception ignore){}

                    // retry on a non-200 answer, give up on a connection error
                    int attempt = 0;
                    // Up to 10 tries while this server answers non-200; an exception ends the
                    // tries for this server.
                    while (attempt < 10) {
                        HttpClient client = new DefaultHttpClient(params_eventReq);
                        try {
                            HttpResponse resp = client.execute(request);
                            z.a("AppFireworks", "Crash Report executed, URL - " + serverURL + ", Response - " + resp.getStatusLine().getStatusCode());

                            if (resp.getStatusLine().getStatusCode() != 200) {
                                attempt++;
                                continue;
                            }
                            success = 0;

                        } catch (Exception e) {
                            z.b("AppFireworks", "Could not connect to server - " + e.getMessage());
                        } finally {
                            client.getConnectionManager().shutdown();
                        }
                        break;
                    }

                    if (success == 0)   break;
                }
            }
            return success;
        }

        /**
         * Same result shape as AppRequestTask.notifyListener, except that the log line comes after
         * the listener returns.
         */
        protected void notifyListener(Integer result) {

            if (listener != null){
                if (result == 0) listener.a(null);
                else
                {
                    ArrayList<Object> eventResults = new ArrayList<Object>();
                    eventResults.add("" + result);
                    listener.a(eventResults);
                }
            }
            z.c("AppFireworks", "background Crash Report Task completed - " + result);
        }
    }

///////////////////////////////// send Action Task ////////////////////////
    private static class WidgetActionTask extends AsyncTask<Object, Void, Object>{
    	/**
    	 * Each task keeps its own context, pending list and retry flag.
    	 */
    	private Context appContext;
    	/**
    	 * The list given to the constructor, or a new one if that was null. Entries are strings of
    	 * the form url + "=;+;=" + millisecond timestamp.
    	 */
    	private ArrayList pendingActions;
    	/**
    	 * When true, only the action added in this run gets up to nine extra sends after a failed
    	 * first try.
    	 */
    	private boolean retryEnabled;

        @Override
		protected Object doInBackground(Object... params) {
			// Returns the entries still unsent, or null when there was nothing to send at all.
			return sendTrackingUrls((String[])params);
		}

        @Override
		protected void onPostExecute(Object result) {
			// Runs on the main thread and hands the unsent entries to TrackUtils.
			saveActions((ArrayList)result);
		}

    	/**
    	 * Retry starts enabled; setRetryEnabled must be called before execute for the change to be
    	 * seen by the worker.
    	 */
    	public WidgetActionTask( Context context, ArrayList wActions, r lis ){
            appContext = context;
            if (wActions == null)
                pendingActions = new ArrayList();
            else
                pendingActions = wActions;
    		retryEnabled = true;
    	}
    	
    	public void setRetryEnabled(boolean retry){
    		retryEnabled = retry;
    	}

        /**
         * Wraps one action's saved timestamp as {"d": device, "ma": {"ts": s_t}}. s_t is the text
         * after the separator, not the current time.
         */
        private JSONObject buildRefObject( String s_t )
        {
            JSONObject refObject = new JSONObject();
            try{
                refObject.put("d", w.a(appContext));
                JSONObject widgetAction = new JSONObject();
                widgetAction.put("ts", s_t);
                refObject.put("ma", widgetAction);

                z.c("AppFireworks", "wAction = " + pendingActions.toString());
            }catch(Exception e){ z.a("AppFireworks", e); }

            return refObject;
        }


        /**
         * Posts each pending entry to its own URL, newest first, and returns the entries that must
         * be kept. Once a send fails or throws, later entries are kept without being tried.
         */
        protected ArrayList sendTrackingUrls( String ... params )
        {
            boolean newTrackingUrl = false;
            String postURL = null;
            String savedUrl = null;
            boolean isInternetAvailable = true;
            ArrayList actions = new ArrayList();
        	
        	try{
        		// execute(new String[0]) makes this read throw, which leaves postURL null.
        		postURL = params[0];
        	} catch (Exception e){ /*not required*/ }
        	
	    	// An empty string counts as no URL.
	    	if (postURL != null && !postURL.equals("")){
	        	z.c("AppFireworks", "New postURL in WidgetRequestTask: " + postURL);
	        	newTrackingUrl = true;
	        	long timestamp = Calendar.getInstance().getTimeInMillis();
	        	// saved form of an action: url, separator, timestamp
	        	savedUrl  = postURL + "=;+;=" + timestamp;
	        	pendingActions.add(savedUrl);
	        }
	        else{
	        	z.c("AppFireworks", "No postURL in WidgetRequestTask for w action");
	        	if(pendingActions.size() < 1){
	        		z.c("AppFireworks", "No action to send at all");
	    			// Returns null, not an empty list, so saveActions stores nothing.
	    			return null;
	        	}
	        	z.c("AppFireworks", "sending old actions - there are: " + pendingActions.size());
	        }

	    	// Offline, no entry is sent; each one falls to the keep branch below, so every pending
	    	// entry is returned.
	    	if (!TrackUtils.b(appContext)) {
	    		z.c("AppFireworks", "No Internet");
	    		isInternetAvailable = false;
	    	}

	    	HttpPost request = null;
	        //JSON object to be used to pass
	        final JSONObject wActionData = new JSONObject();
	    	HttpParams params_riReq = new BasicHttpParams();
			params_riReq.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
	        HttpConnectionParams.setConnectionTimeout(params_riReq, 3000);
	        HttpConnectionParams.setSoTimeout(params_riReq, 5000);
            // One client serves every send in this run and is shut down after the loop, so each
            // response must be consumed before the next execute.
            HttpClient client_riReq = new DefaultHttpClient(params_riReq);
	        //making an array of name value pairs
            final List<NameValuePair> ref_pairs = new ArrayList<NameValuePair>(2);
        	// Counts 200 answers from first sends and retries alike; it is only logged.
        	int trackingSuccess = 0;

			// Walks from the end of the list, so a URL added above is sent first, and its index is
			// the one the retry test compares against.
			for (int currentActionIndex = pendingActions.size() - 1; currentActionIndex >= 0 ; --currentActionIndex){
				HttpResponse resp = null;

            	try{
	            	//get one pendingAction at a time
	            	savedUrl = (String)pendingActions.get(currentActionIndex);
	            	
	               	// lastIndexOf is used, so a URL that itself contains the separator is split at
	               	// the last copy.
	               	int head = savedUrl.lastIndexOf("=;+;=");

	               	// head > 0 rules out a missing separator (-1) and an empty URL. An entry that
	               	// fails this gets no request, resp stays null, and the entry is kept.
	               	if (        head > 0
	               		  &&    head < savedUrl.length()) {
	               		//separate postURL and s_t out of the saved form of url
	               		postURL = savedUrl.substring(             0,        head);
	               		// For example, "U=;+;=1234" gives head 1, postURL "U" and s_t "1234".
	               		String s_t = savedUrl.substring(head + "=;+;=".length());

		            	if (isInternetAvailable){
			            	//build and load ref data
			            	try {
			                    // each request carries only this action's ref
			                    ref_pairs.clear();
			                    ref_pairs.add(new BasicNameValuePair("ref", x.a(buildRefObject(s_t).toString())));
			            	}catch(Exception e){}
		                    
		                    //build and send request
                            z.c("AppFireworks", "posting widget action to trackUrl: " + postURL);
		            		// request is left pointing at this entry's post, and the retry loop
		            		// below sends it again.
		            		request = new HttpPost(postURL);
		            		request.setEntity(new UrlEncodedFormEntity(ref_pairs));
		                    resp = client_riReq.execute(request);
		            	}
	               	}
            	} catch (Exception e){
            		// Any failure, whether a bad URL or an I/O error, marks the network as down.
            		// This entry and every later one are then kept rather than sent.
            		z.b("AppFireworks", e.getMessage());
            		resp = null;
            		isInternetAvailable = false;
            	}

            	//response received here; consume content
                if(resp != null && resp.getEntity() != null)
                	try{	resp.getEntity().consumeContent();	} catch(IOException e){	}

	    		// A 200 drops the entry from the result, since only entries added to actions are
	    		// returned.
	    		if (resp != null &&    resp.getStatusLine().getStatusCode() == 200) {
					z.c("AppFireworks", postURL + " tracking URL sent successfully");
					trackingSuccess++;
	    		}
                else if(retryEnabled && isInternetAvailable && currentActionIndex == (newTrackingUrl ? pendingActions.size() - 1 : -1))
    		    //Re-Try
	        	{
	            	z.c("AppFireworks", "Re-trying real-time tracking URL");
	        		int i;
	    	    	// Nine more tries, for ten in all counting the first. The entry is kept for
	    	    	// saving if all of them fail.
	    	    	for (i=1; i<10 ; i++){
	    	    		try{
	    	    			// The form entity is built from a string, so the same request can be
	    	    			// sent again unchanged.
	    	    			resp = client_riReq.execute(request);
	    	    			z.a("AppFireworks", "Url executed, Response - " + resp.getStatusLine().getStatusCode());

	    	    			if (resp.getStatusLine().getStatusCode() == 200) {
	    	    				++trackingSuccess;
	    	    				break;
	    	    			}
	    	    		}
	                    catch (Exception e){
	    	    			z.b("AppFireworks", "Could not connect to server - " + e.getMessage());
	                    }
	    	    		//response received here; consume content
	                    finally{
                            if(resp != null && resp.getEntity() != null)
                            	try{	resp.getEntity().consumeContent();	} catch(IOException e){	}
                        }
	                    
	    			}
	            	// i reaches 10 only when no retry broke out with a 200; a 200 on the third
	            	// retry leaves i at 3, and the entry counts as sent.
	            	if (i == 10) actions.add(savedUrl);
	            	z.c("AppFireworks", "Sent off " + trackingSuccess + " actions");
	        	}
	        	else{
	        		// save url, and stop sending the remaining ones
					z.c("AppFireworks", "storing tracking URL");
					// Set even when the network is up, so after the first failed entry the rest
					// are all kept without a send.
					isInternetAvailable = false;
		            actions.add(savedUrl);
	        	}
	    	}
		
    	// The denominator includes the entry added in this run.
    	z.c("AppFireworks", "Sent off " + trackingSuccess + "/" + pendingActions.size() + " actions");
		client_riReq.getConnectionManager().shutdown();
		
		// Kept entries are in the order visited, newest first.
		return actions;
        }

        
		/**
		 * Nothing is stored for a null or empty result, so a run in which every entry was sent
		 * makes no call to TrackUtils.
		 */
		protected void saveActions(ArrayList result) {
			z.c("AppFireworks", "background Action Task completed ");
			
			if(result != null && result.size() > 0){
    			z.c("AppFireworks", "saving "+result.size() + " action entries");
                TrackUtils.a(result, 0);
			}
		}
    }
    
////////////////////////  widget request task /////////////////////////////
    private static class WidgetRequestTask extends AsyncTask<Object, Void, Object>{
 
		/**
		 * Each task keeps its own context and response.
		 */
		private Context appContext;
    	/**
    	 * Reset to null at the start of each fetch; set only from a 200 body that parses as JSON.
    	 */
    	private JSONObject widgetResponse;
    	private r listener;
    	
		/**
		 * Overrides AsyncTask like the other tasks, though without the annotation.
		 */
		protected Object doInBackground(Object... params) {
			return fetchWidget((String[])params);
		}

		protected void onPostExecute(Object result) {
			notifyListener((JSONObject)result);
		}

    	public WidgetRequestTask(Context context ){
    		appContext = context;
    		widgetResponse = null;
    	}

    	public void setListener(r lis) {
    		listener = lis;
    	}

        /**
         * keyname is the third execute parameter, "m" from requestWidget, which gives {"d":
         * device, "m": {"p": category}}.
         */
        private JSONObject buildModuleRef( String keyname, String category )
        {
            JSONObject refObject = new JSONObject();
            try
            {
                refObject.put("d", w.a(appContext));
                JSONObject moduleEvent = new JSONObject();
                    moduleEvent.put("p", category);
                refObject.put(keyname, moduleEvent);

                z.c("AppFireworks", "App Module = " + moduleEvent.toString());
            }
            catch(Exception e){ z.a("AppFireworks", e); }
            return refObject;
        }

        protected JSONObject fetchWidget( String... params )
        {
            HttpPost          request = null;
            String listener_url = params[0];
            String apikey = params[1];
            String moduleKey = params[2];
            String category = null;
            // Category is optional; a three-entry array leaves it null, and JSONObject.put with a
            // null value leaves "p" out.
            try { category = params[3]; } catch (Exception ignored){}

            z.c("AppFireworks", "connecting to widget server - " + listener_url);

            // Offline, the fetch returns the field, which is still null, so the listener receives
            // null.
            if (!TrackUtils.b(appContext))
            {
                z.c("AppFireworks", "No Internet");
                return widgetResponse;
            }

            JSONObject refValues = new JSONObject();

            HttpParams params_widgetReq = new BasicHttpParams();
            params_widgetReq.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(params_widgetReq, 3000);
            HttpConnectionParams.setSoTimeout(params_widgetReq, 5000);

            List<NameValuePair> ref_pairs = new ArrayList<NameValuePair>(2);

            try
            {
                JSONObject moduleRef = buildModuleRef(moduleKey, category);
                z.c("AppFireworks", moduleRef.toString());
                // On failure ref_pairs stays empty, and the post still goes out with no form
                // field.
                ref_pairs.add(new BasicNameValuePair("ref", x.a(moduleRef.toString())));
            }
            catch(Exception e){ z.a("AppFireworks", e); }

            z.c("AppFireworks", "Going to make request now");
            widgetResponse = null;

            // Try out each of the tracking Servers when the earlier ones don't return a 200

            for (String trackServer : v.a)
            {
                // Modules are requested from each server's "appmodule" path under the key.
                String appModuleServer = trackServer + apikey + "/" + "appmodule";
                z.c("AppFireworks", "URL - " + appModuleServer);

                try {
                    request = new HttpPost(appModuleServer);
                    request.setEntity(new UrlEncodedFormEntity(ref_pairs));
                } catch (Exception ee) {
                    ee.printStackTrace();
                }

                // retry on a non-200 answer, give up on a connection error
                int trial = 0, maxTrial = 10;
                // trial++ < maxTrial runs the body at most 10 times: trial is tested as 0 through
                // 9 and incremented after each test.
                while (trial++ < maxTrial) {
                    HttpClient client = new DefaultHttpClient(params_widgetReq);
                    try {
                        HttpResponse response = client.execute(request);
                        z.a("AppFireworks", "Url executed (" + appModuleServer + "), Response - " + response.getStatusLine().getStatusCode());

                        // A 200 ends the whole fetch at once, even with no entity, in which case
                        // null is returned. A body that is not valid JSON throws, is caught below,
                        // and moves on to the next server.
                        if (response.getStatusLine().getStatusCode() == 200)
                        {
                            HttpEntity entity = response.getEntity();
                            if (entity != null) {
                                // Adding HttpEntity to the reader
                                InputStream instream = entity.getContent();
                                String result= readStream(instream);
                                z.c("AppFireworks", "server response - " + result);
                                widgetResponse = new JSONObject(result);
                                instream.close();
                            }
                            return widgetResponse;
                        }
                        // Non-200: try again on this server; the finally still shuts this client
                        // down first.
                        continue;
                    } catch (Exception e) {
                        z.b("AppFireworks", "Could not connect to server - " + e.getMessage());
                    } finally {
                        client.getConnectionManager().shutdown();
                    }
                    break;
                }
            }

    	    // Null when every server failed or errored.
    	    return widgetResponse;
        }
		
		/**
		 * Success delivers the JSON text as the list's only element and failure delivers null, the
		 * reverse of the AppRequestTask convention, where null means success.
		 */
		protected void notifyListener(JSONObject result) {
            z.c("AppFireworks", "*** background Widget Task completed ***");
			if (listener != null){
                z.c("AppFireworks", "got listener");
				if (result == null) listener.a(null);
				else{
					ArrayList<Object> results = new ArrayList<Object>();
					results.add(result.toString());
					listener.a(results);
				}
			}
            else z.c("AppFireworks", "onPostExecute, but no listener");
		}
		
    }
    
  //////////////////////////////////////////////////////////////////////////
////////////////////////// ad task ////////////////////////////////////////
    
    public static class d extends AsyncTask<Object, Void, Object> {
		    	private Context context;
		    	private String apikey;
		    	private AdCallback callback;
		    	/**
		    	 * Stays null until a 200 body parses; once set, it ends both the retry loop and
		    	 * the server loop.
		    	 */
		    	private JSONObject adResponse;
		    	private String currentUrl;

				@Override
				protected Object doInBackground(Object... params) {
					return fetchAd((String[])params);
				}

				@Override
				protected void onPostExecute(Object result) {
					notifyCallback((JSONObject)result);
				}

		    	/**
		    	 * res may be null, in which case the result is dropped.
		    	 */
		    	public d(AdCallback res, Context context, String api_k ) {
					this.context = context;
					apikey = api_k;
					callback = res;
				}

				protected void onPreExecute() {
					super.onPreExecute();
				}

				protected void onCancelled() {
		            z.a("AppFireworks", "AdTask cancelled");
		            super.onCancelled();
		        }
		
				protected JSONObject fetchAd( String... params )	{
			    	
			        // Checks for any active network through ConnectivityManager. Without one the
			        // fetch returns null and the callback receives null.
			        if (((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null) { // connected to the internet
			        	
		        	    HttpParams params_adReq = new BasicHttpParams();  
		                params_adReq.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
		                // One client is shared by every try and is shut down on both exits from
		                // the server loop.
		                HttpClient client = new DefaultHttpClient(params_adReq);

		                HttpConnectionParams.setConnectionTimeout(params_adReq, 3000);
		        	    HttpConnectionParams.setSoTimeout(params_adReq, 5000);
		        	    String[] trackservers = v.a;
			        	
			        	// On API 17 and later, keep-alive is turned off through a system property,
			        	// which applies to the whole process.
			        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			    	        System.setProperty("http.keepAlive", "false");
			    	    }
			        	
                        z.c("AppFireworks", "Debug Line before adRefValues");
			        	List<NameValuePair> adRefValues = new ArrayList<NameValuePair>(2);

                        JSONObject refValues = new JSONObject();
                        try{ refValues.put("d", w.a(context)); } catch(Exception e){ z.a("AppFireworks", e); }

                        adRefValues.add(new BasicNameValuePair("ref", x.a(refValues.toString())));

                        z.c("AppFireworks", "Debug Line after adRefValues");

                            for (String trackServer : trackservers)
                            {
                                if(adResponse != null)
                                {
                                    break;
                                }
                                else{
                                    currentUrl = trackServer;
        			    			// Ads are requested from each server's "rg" path under the
        			    			// key.
        			    			String url1 = currentUrl + apikey + "/" + "rg";
                                    z.c("AppFireworks", "URL = " + url1);

                                    HttpPost request = new HttpPost(url1);
                                    HttpResponse resp = null;
                                    // Two tries per server: attempt-- != 0 passes for 2 and 1,
                                    // then stops at 0.
                                    int attempt = 2;

                                    try {
                                        request.setEntity(new UrlEncodedFormEntity(adRefValues));
                                    }
                                    catch (Exception e){z.a("AppFireworks", e);}


                                    while (attempt-- != 0)
                                    {
                                        try{
                                            z.a("AppFireworks", "before execute");
                                            resp = client.execute(request);
                                            z.a("AppFireworks", "after execute");
                                            z.a("AppFireworks", "url executed, Response - " + resp.getStatusLine().getStatusCode());

                                            // A non-200 body is consumed so the shared client's
                                            // connection is freed before the next try.
                                            if((resp.getStatusLine().getStatusCode()) != 200){
                                                resp.getEntity().consumeContent();
                                                continue;
                                            }
                                            z.a("AppFireworks", "Status 200 received");
                                            HttpEntity entity = resp.getEntity();
                                            // A 200 with no entity leaves adResponse null; the
                                            // break below then ends the tries on this server and
                                            // the next server is tried.
                                            if (entity != null) {
                                                z.a("AppFireworks", "Entity not null");

                                                // Adding HttpEntity to the reader
                                                InputStream instream = entity.getContent();
                                                String result= readStream(instream);

                                                z.c("AppFireworks", "Response String - " + result);

                                                // Invalid JSON throws and is caught below, which
                                                // counts as a failed try on this server.
                                                adResponse = new JSONObject(result);
                                                instream.close();
                                            }
                                        }
                                        catch(ConnectTimeoutException e){
                                            // Timeouts and other errors both clear adResponse and
                                            // spend a try on this server.
                                            z.b("AppFireworks", "Connection Timed out - " + e.getMessage());
                                            adResponse	=	null;
                                            continue;
                                        }
                                        catch(Exception e){
                                            z.b("AppFireworks", "Issue with connection - " + e.getMessage());
                                            z.a("AppFireworks", e);
                                            adResponse	=	null;
                                            continue;
                                        }
                                        finally{
                                            if (adResponse != null){
                                                z.a("AppFireworks", "Results = " + adResponse.toString());
                                            }
                                        }
                                        break;
                                    }

                                    // Returns as soon as any server yields a parsed response.
                                    if (adResponse != null)
                                    {
                                        client.getConnectionManager().shutdown();
                                        return adResponse;
                                    }
                                }
                            }
                            client.getConnectionManager().shutdown();

			        }
				    // Null when there is no network or no server gave a usable response.
				    return null;
			    }
					    
				protected void notifyCallback(JSONObject result) {
				    z.c("AppFireworks", "AppRequest.onPostExecute");
				    if (callback != null)
					{
						// The callback gets the response, which may be null, and then its
						// no-argument a() is called in either case.
						callback.a(result);
						callback.a();
					}
				}
		    }
    
    /**
	 * reads the stream containing response as a string.
	*/
	public static String readStream(InputStream instream) {
		// 8 KiB buffer; the reader decodes with the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(instream),8*1024);
        StringBuilder sbuilder = new StringBuilder();
        String line = null;

        try {
            while ((line = reader.readLine()) != null) {
            	// Every line, the last included, gets a trailing newline, so "a\r\nb" reads back
            	// as "a\nb\n".
            	sbuilder.append(line + "\n");
            }
        } catch (IOException e) {
            // keep what was read so far
		} finally {
            try {
            	// The stream is always closed here, so callers need not close it.
            	instream.close();
            } catch (IOException e) {
            }
        }
		// On a read error, the text read so far is returned.
		return sbuilder.toString();
	}
	         

      ///////////////////// types of requests ///////////////////////////////////////

    /*
     * Request types
     *      MODULE      a request for an App Module
    */
    public enum f
    {
	/**
	 * Only INSTALL is sent to the install path by requestByType and requestWithParams; the other
	 * types that reach them are posted as events.
	 */
	INSTALL,

	OPEN,

	EVENT,

	CLOSE,

	/**
	 * requestWidget starts a request only for MODULE.
	 */
	MODULE,

	WACTION
    }
}
