/*
 * Runs one server call and turns its JSON reply into a Response. A subclass fills mCommandParams
 * in beforeRun and builds the result in handleJSON. run() does the request on an AsyncTask, then
 * on the main thread passes the result to the ResponseListener and reports server errors.
 * getResponse() does the same request on the calling thread and only returns the result. Both go
 * through the shared PrirelixAPI instance, and both leave the reply's errors in mErrors.
 */
package ru.prirelix.api;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.R;
import ru.prirelix.api.response.Response;
import ru.prirelix.util.LogUtils;

public abstract class APICommand<T extends Response> {
    
    protected String mApiVersion = "3.0";
    protected Activity mActivity;
    protected Context context;
    protected String mCommandUrl;
    protected JSONObject mCommandParams;
    protected PrirelixAPI mApi;
    /**
     * Stops run() from starting a second task while one is in flight; cleared in onPostExecute or
     * when beforeRun throws.
     */
    protected boolean isRunning = false;
    /**
     * When true, the request goes through postPage as a multipart image upload that reads a byte[]
     * under "bytes" in mCommandParams, instead of sending a JSON body.
     */
    protected boolean postRequest = false;
    private ResponseListener<T> mResponseListener;
    private ErrorListener mErrorListener;
    /**
     * When true and a response was built, executeInSyncWay calls throwExceptionIfNetworkError on
     * it before returning.
     */
    protected boolean networkExceptionIsEnabled = true;
    
    public void setNetworkExceptionIsEnabled(boolean networkExceptionIsEnabled) {
        this.networkExceptionIsEnabled = networkExceptionIsEnabled;
    }
    
    protected String getErrorMessage(int key){
        return context.getResources().getString(key);
    }

    /**
     * Errors parsed from the last reply; replaced on each execution and read by onPostExecute
     * after the background work finishes.
     */
    protected List<APIError> mErrors = new ArrayList<APIError>();

    public APICommand(Activity activity){
        this.mActivity = activity;
        this.context = activity;
        mApi = PrirelixAPI.getInstance(activity);
    }

    protected APICommand(Context context){
        this.context = context;
        mApi = PrirelixAPI.getInstance(context);
    }
    
    public String getApiVersion() {
        return mApiVersion;
    }
    
    public ResponseListener<T> getResponseListener() {
        return mResponseListener;
    }
    
    public void setResponseListener(ResponseListener<T> responseListener) {
        mResponseListener = responseListener;
    }
    
    public ErrorListener getErrorListener() {
        return mErrorListener;
    }
    
    public void setErrorListener(ErrorListener errorListener) {
        mErrorListener = errorListener;
    }

    /**
     * Запускаем выполнение команды
     */
    public void run() {

        // Checked before beforeRun is called, so the URL must already be set, for example in the
        // subclass constructor.
        if(mCommandUrl == null){
            throw new IllegalStateException("Command url cannot be null");
        }

        if(!isRunning){
            isRunning = true;
            try {
                beforeRun();
                RunnerTask commandTask = new RunnerTask();
                commandTask.execute();
            } catch (JSONException e) {
                // No task was started, so the flag is reset and the command can be run again;
                // listeners are not called.
                isRunning = false;
            }
        }

    }

    /**
     * Запускаем выполнение команды и возвращаем результат
     */
    public T getResponse() {

        // Blocks the calling thread for the whole request; errors are neither shown nor passed to
        // listeners.
        if(mCommandUrl == null){
            throw new IllegalStateException("Command url cannot be null");
        }
        T result = null;
        try {
            beforeRun();
            result = executeInSyncWay();
        } catch (JSONException e) { }
        // Null when beforeRun threw a JSONException or when parsing the reply failed.
        return result;

    }

    /**
     * Проверяе, успешно ли произошло выполнение
     */
    protected List<APIError> parseErrors(JSONObject result) throws JSONException {
        // Errors come only from a reply with "success": false. For example
        // {"success":false,"errors":[{"error":"no_auth","alert":"..."}]} gives one APIError with
        // code no_auth; a missing "success" or "success": true gives an empty list. Each entry
        // must have "error" and "alert", while "param" is optional.
        List<APIError> _errors =  new ArrayList<APIError>();
        if(result.has("success")) {
            if (!result.getBoolean("success")) {
                if (result.has("errors") ) {
                    JSONArray errorsJSON = result.getJSONArray("errors");
                    int errorCount = errorsJSON.length();
                    for(int i = 0; i <errorCount; i++ ){
                        JSONObject errorJSON = errorsJSON.getJSONObject(i);
                        APIError error = new APIError(errorJSON.getString("error"),errorJSON.getString("alert"));
                        if (errorJSON.has("param")) {
                            error.setParam(errorJSON.getString("param"));
                        }
                        _errors.add(error);
                    }
                }
            }
        }
        return _errors;
    }

    /**
     * Вызывается перед выполнением запроса
     * @throws JSONException
     */
    protected abstract void beforeRun() throws JSONException;

    /**
     * Обработка JSON ответа, полученного с сервера
     * @param result ответ сервера в виде json
     * @throws JSONException
     */
    protected abstract T handleJSON(JSONObject result) throws JSONException;

    /**
     * Вызывается из основного потока после получения ответа, для того чтобы
     * ошибки переданные с сервера нельзя было пропустить
     */
    protected void handleErrors(List<APIError> errors){
        for(APIError error : errors){

            // A _no_internet error shows the no-internet toast and then also reaches the generic
            // onError below, because the next check is a separate if, not an else.
            if (error.getCode().equals("_no_internet")){
                onNoInternet(error);
            }

            if (error.getCode().equals("no_auth")){
                onError(error);
                onNoAuth(error);
            }else{
                onError(error);
            }
        }
        // Called once with the whole list after every toast; the boolean it returns is not read.
        if(this.mErrorListener != null) {
            this.mErrorListener.onErrors(errors);
        }
    }

    /**
     * Показывает текст ошибки, пришедшей с сервера
     */
    protected void onError(APIError response){
        Toast toast = Toast.makeText(this.context, response.getAlert(), Toast.LENGTH_LONG);
        toast.show();
    }
    /**
     * Похоже сеть недоступна
     */
    protected void onNoInternet(APIError response){
        Toast toast = Toast.makeText(this.context, R.string.errorNoInternet, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Код ошибки сигнализирует об ошибке "не авторизирован"
     */
    protected void onNoAuth(APIError error) {
        
    }

    /**
     * Выполняет в уже необходимом потоке
     * @return результат
     */
    private T executeInSyncWay(){
        // Every URL uses https, so mApi.getPort() plays no part; the scheme registry in
        // PrirelixAPI maps https to 443.
        HttpPost command = new HttpPost("https://" + mApi.getHost() + mCommandUrl);

        mCommandParams = mCommandParams== null ? new JSONObject(): mCommandParams;

        // выполняем команду
        JSONObject result;
        if(this.postRequest){
            result = mApi.postPage(command, mCommandParams, mApiVersion);
        }else{
            result = mApi.executeRequest(command, mCommandParams, mApiVersion);
        }

        LogUtils.d(APICommand.class.getName(), "executeInSyncWay:" + mCommandUrl + ": params: " + mCommandParams.toString() + ", response: " + mCommandUrl + " : " + result.toString());
        
        T _result = null;
        try {
            // parseErrors runs before handleJSON, so mErrors is already updated if handleJSON
            // throws.
            this.mErrors = parseErrors(result);
            
            _result = handleJSON(result);

            if (_result != null) {
                // Server errors are copied into the response, and a successful flag survives only
                // with no errors. For example, success true plus two errors ends as false.
                _result.getErrors().addAll(this.mErrors);
                if (_result.isSuccess()) {
                    _result.setSuccess(this.mErrors.size()==0);
                }
            }

        } catch (JSONException e) {
            // On a parse failure _result stays null, and the response listener receives null.
            Log.e("apicommand", e.getLocalizedMessage(), e);
        }

        if( this.networkExceptionIsEnabled() &&  _result != null) {
            _result.throwExceptionIfNetworkError();
        }

        return _result;
    }

    /**
     * Будет ли выбрасыватся сетевая ошибка, если она присутствует
     */
    public boolean networkExceptionIsEnabled() {
        return this.networkExceptionIsEnabled;
    }

    public void setPostRequest(boolean postRequest) {
        this.postRequest = postRequest;
    }
    

    /**
     * doInBackground runs on a worker thread, while onPostExecute runs on the main thread, where
     * the toasts and listeners are called.
     */
    protected class RunnerTask extends AsyncTask<Void, Void, T> {
        
        @Override
        protected T doInBackground(Void... params) {
            return executeInSyncWay();
        }
        
        @Override
        protected void onPostExecute(T result) {
            super.onPostExecute(result);
            // Cleared before the listener runs, so the listener may start this command again.
            isRunning = false;
            
            if(mResponseListener != null){
                mResponseListener.receiveResponse(result);
            }
            if(mErrors != null){
                if(mErrors.size() != 0){
                    handleErrors(mErrors);
                }
            }
            
        }
        
    }
}
