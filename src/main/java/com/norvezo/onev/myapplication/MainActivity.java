/*
 * A one-screen browser that sends typed addresses through the googleweblight.com lite proxy, or to
 * a Google search when the input has no dot. The WebViewClient writes each loading address into
 * the edit box with the proxy prefix removed, and GotoURL reads that box back to build the next
 * load, so the box serves as both display and input. Shared flags link the steps: skipProxy makes
 * the next GotoURL load directly, goBack stops the automatic direct reload after a back press, and
 * previousUrl sends links opened from a Google page back through GotoURL.
 */
package com.norvezo.onev.myapplication;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {

    private WebView mWebView;
    private EditText editText;
    private ProgressBar progress;
    private InputMethodManager inputManager;
    private boolean skipProxy=false;
    private String previousUrl="";
    private boolean goBack =false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mWebView = findViewById(R.id.webView);
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                MainActivity.this.progress.setProgress(progress);
                super.onProgressChanged(view, progress);
            }
        });
        mWebView.getSettings().setJavaScriptEnabled(true);
        editText= findViewById(R.id.editText);
        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        progress = findViewById(R.id.progressBar);
        progress.setMax(100);
        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progress.setVisibility(View.VISIBLE);
                String urltext = url.trim().replace("https://googleweblight.com/?lite_url=","").replace("http://googleweblight.com/?lite_url=","");

                // data: URLs come from the welcome page loaded with loadData, so the box is left
                // empty for it.
                if(!urltext.startsWith("data:")){
                    editText.setText(urltext); }
                else {
                    editText.setText("");
                }

                if(previousUrl.startsWith("https://www.google.")){
                    GotoURL();
                }
                // The full URL is stored, not the stripped text, so the Google check above sees
                // the real host.
                previousUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                progress.setVisibility(View.INVISIBLE);
                // The title is lowercased so the scheme test below does not depend on letter case.
                String PageTitle=view.getTitle().toLowerCase().trim().replace("https://googleweblight.com/?lite_url=","");
                // A proxy page whose title reads as a URL triggers one direct load of the address
                // without the proxy. goBack blocks this after a back press, so going back does not
                // bounce forward again.
                if (!goBack&&url.contains("googleweblight.com/?lite_url=")&&(PageTitle.startsWith("http://") || PageTitle.startsWith("https://"))){
                    Toast.makeText(MainActivity.this,"Redirecting to original version",Toast.LENGTH_LONG).show();
                    // skipProxy must be set before GotoURL so the stripped address in the box
                    // loads without the proxy; GotoURL clears the flag once it has used it.
                    skipProxy=true;GotoURL();
                }
            }
        });

        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the page turns the proxy redirect back on; returning false still
                // lets the WebView handle the touch.
                goBack=false;
                return false;
            }
        });

        editText.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
            {
                // Only the key-down event acts, so one Enter press loads the page once and is
                // consumed.
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    editText.clearFocus();
                    MainActivity.this.GotoURL();
                    goBack=false;
                    return true;
                }
                return false;
            }
        });

        editText.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus){
                    // The keyboard is hidden whenever the box loses focus, including the
                    // clearFocus calls made before navigation.
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });

        String htmlstr = "<html><body style='text-align:center'><h2>Welcome to Lite Browser</h2>" +
                "    <h3><a href='http://www.careers-portal.example'>Jobs in India</a></h3>" +
                "    <h3><a href='http://www.homes-portal.example'>Find Properties</a></h3>" +
                "    <h3><a href='http://help.support-portal.example'>Service centers in India</a></h3>" +
                "    <h3><a href='http://www.vehicle-quotes.example'>Bike onroad price</a></h3>" +
                "    <h3><a href='http://dl.flipkart.com/dl/?pid=MOBEKWZYSHHJNWGZ&affid=YOUR_AFFILIATE_ID'>Go Shopping!</a></h3></body></html>";


        // The start page is loaded as a data: URL, which onPageStarted keeps out of the address
        // box.
        mWebView.loadData(htmlstr,"text/html","UTF-8");

    }
    @Override
    public void onPause() {
        super.onPause();
        // The WebView is paused and resumed together with the activity.
        mWebView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    /**
     * Takes a View so it has the shape of a click handler; the view is ignored.
     */
    public void sendMessage(View view) {
        GotoURL();
    }

    public void BeforeBrowse(View view){
        String urlStr=mWebView.getUrl().trim();

        // Wraps the current page in the proxy unless it is already a proxy page or a Google page.
        if(!urlStr.startsWith("http://googleweblight")&& !urlStr.startsWith("https://googleweblight")&& !urlStr.startsWith("https://www.google.")) {
            mWebView.loadUrl("http://googleweblight.com/?lite_url="+urlStr);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mWebView.goBack();
            // goBack stays true until the page is touched or Enter is pressed in the box, so going
            // back to a proxy page does not redirect forward again.
            goBack=true;
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_ENTER) {
            GotoURL();
            return true;
        }
       return super.onKeyDown(keyCode, event);
    }

    private void GotoURL(){
        editText.clearFocus();
        inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        String message = editText.getText().toString().trim();
        if(!message.toLowerCase().startsWith("http://")&&!message.toLowerCase().startsWith("https://")){
            if(!message.contains(".")){
                message="https://www.google.co.in/search?q="+message;
                mWebView.loadUrl(message);
                return;
            }else{
                message="http://"+message;
            }
        }

        // Addresses that are already proxy URLs, or a one-time skipProxy request, load as they
        // are; everything else gets the proxy prefix.
        if(skipProxy||message.trim().toLowerCase().startsWith("http://googleweblight.com")||message.trim().toLowerCase().startsWith("https://googleweblight.com")) {
            mWebView.loadUrl(message);skipProxy=false;
        }else{
            mWebView.loadUrl("https://googleweblight.com/?lite_url="+message);
        }
        // Resets the bar for the new load; the progress callback then raises it again.
        progress.setProgress(0);
    }

    public void setValue(int progress) {
        // Sets the bar the same way the WebChromeClient progress callback does.
        this.progress.setProgress(progress);
    }

    /**
     * Forwards load progress (0–100, matching setMax) to the activity's progress bar, just like
     * the anonymous client in onCreate.
     */
    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            MainActivity.this.progress.setProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }
}
