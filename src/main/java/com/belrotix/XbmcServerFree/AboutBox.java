/*
 * Shows the about dialog, filled in when it is created from string resources, the app's paid or
 * free state, the version name and the addresses and port the HTTP server listens on.
 */
package com.belrotix.XbmcServerFree;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.resursivepizza.shared.Util;

public class AboutBox extends Dialog {
	private final MainActivity main;
	private final XbmcApp app;
	private TextView txtIntro;
	private TextView txtListening;
	private TextView txtCopyright;
	private TextView txtCompany;
	private TextView txtPaid;
	public AboutBox(XbmcApp app, MainActivity main) {
		super(main);
		this.app = app;
		this.main = main;
	}
	/**
	 * Builds the listening line from OurIpAddress and the HTTP port setting; with an address A and
	 * port P it gives "Listening on IP-addresses A and localhost port P", and with no address
	 * content it gives "Listening on IP-address localhost port P".
	 */
	private String listeningMsg(){
		String address = OurIpAddress.getOurIpAddress();
		String prompt = "address";
		String port = app.mSettings.getHttpPortStr();
		if(Util.hasContent(address)){
			address += " and ";
			prompt = "addresses";
		}
		address += "localhost";		
		return "Listening on IP-" + prompt + " " + address + " port " + port;
	}
	/** Called when the dialog is first created. */
    @Override
    public void onCreate(Bundle icicle) {
    	super.onCreate(icicle);
		// The layout must be set before the findViewById calls below, or they find no views.
		setContentView(R.layout.aboutbox);

		txtIntro = findViewById(R.id.about_intro);
		txtListening = findViewById(R.id.about_listening);
		txtCopyright = findViewById(R.id.about_copyright);
		txtCompany = findViewById(R.id.about_company);
		txtPaid = findViewById(R.id.about_paid);

		// this passes html link to click
		Util.addLinkMovementMethod(txtCompany);
		Util.addLinkMovementMethod(txtPaid);

		Resources res = main.getResources();
    	// The title and the closing link text both switch between paid and free strings on
    	// app.isPaid().
    	this.setTitle(res.getString(app.isPaid() ? R.string.about_title_paid : R.string.about_title_free));
    	txtIntro.setText(res.getString(R.string.about_intro));
    	txtListening.setText(listeningMsg());
    	txtCopyright.setText("v" + Util.getVersionName(main) + " " + Util.getCopyright(2010));
    	// Html.fromHtml turns the resource markup into spans, so the link movement methods set
    	// above can make its links clickable.
    	txtCompany.setText(Html.fromHtml(res.getString(R.string.about_company)));
    	txtPaid.setText(Html.fromHtml(res.getString(app.isPaid() ? R.string.about_thanks_paid : R.string.about_get_paid)));
    }
}
