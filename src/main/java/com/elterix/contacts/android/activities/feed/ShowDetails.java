/*
 * Shows one feed item taken from the launching intent's extras: origin, title and publication date
 * go into text views, and the description is rendered in a WebView as HTML. A missing or empty
 * description is replaced by a string resource.
 */
package com.elterix.contacts.android.activities.feed;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.webkit.WebView;
import android.widget.TextView;

import com.elterix.contacts.R;

public class ShowDetails extends Activity 
{		 
	  @Override
	  protected void onCreate(Bundle savedInstanceState) 
	  {
		  super.onCreate(savedInstanceState);
		  setContentView(R.layout.feed_details);
		  TextView detailsOrigin= (TextView)findViewById(R.id.detailsorigin);
		  TextView detailsTitle = (TextView)findViewById(R.id.detailstitle);
		  TextView detailsPubdate = (TextView)findViewById(R.id.detailspubdate);
		  WebView detailsDescription=(WebView)findViewById(R.id.detailsdescription);

		  Bundle extras=getIntent().getExtras();
		  detailsOrigin.setText(extras.getString("keyOrigin"));
		  detailsTitle.setText(extras.getString("keyTitle"));
		  detailsPubdate.setText(extras.getString("keyPubdate"));
		  String detailsDescriptionString = extras.getString("keyDescription");
		  if (detailsDescriptionString == null || detailsDescriptionString.length() == 0) {
			  detailsDescriptionString = this.getString(R.string.email_body_no_stored);
		  }
          // Linkify marks web addresses, email addresses, phone numbers and map addresses as link
          // spans. Html.toHtml then turns those spans into anchor tags, so they are clickable in
          // the WebView.
          Spannable s = new SpannableString(detailsDescriptionString);
          Linkify.addLinks(s, Linkify.ALL);
          String body =
        	"<body>" +
        	Html.toHtml(s) +
        	"</body>";
		  detailsDescription.loadDataWithBaseURL("", body, "text/html", "UTF-8", "");
	  }	

}
