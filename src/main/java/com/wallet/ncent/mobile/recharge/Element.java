/*
 * Shows the offer list screen. It reads the offers stored through Callback, shows the wallet
 * credit kept in the "free_fund_pref" preferences, and fills a radial progress bar toward the
 * Rs.50 needed for a recharge. A popup menu switches to MyAccount or Recharge fragments, or shares
 * an app link. Row buttons carry their ElementOptions as view tags, and the shared listeners read
 * those tags to open or share that offer. openElement loads the offer page in a WebView and hands
 * Play Store and .apk links to outside apps, but only when the offer allows it.
 */
package com.wallet.ncent.mobile.recharge;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class Element extends Fragment {
	
	/**
	 * These ids are passed to ActionItem and compared against actionId in the popup's click
	 * listener.
	 */
	private static final int MY_ACCOUNT = 1;
	private static final int RECHARGE = 2;
	private static final int EARN_MORE = 3;
	ImageLoader imageLoader;
	DisplayImageOptions option;
	Typeface normal;
	Typeface bold;
	ImageButton menuButton;
	TextView walletText;
	Callback databaseHandler;
	ArrayList<ElementOptions> elementList = new ArrayList<ElementOptions>();
	ListView elementListView;
	TextView statusText;
	RadialProgressWidget progressWidget;
	/**
	 * Credit threshold in rupees. Both the recharge gate and setProgress divide or compare by this
	 * value.
	 */
	float minReach = 50f;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.element_screen, container, false);
	}
	
	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		imageLoader = ImageLoader.getInstance();
		option = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.ic_launcher)
		.showImageForEmptyUri(R.drawable.ic_launcher)
		.cacheInMemory()
		.cacheOnDisc()
		.build();
		normal = Typeface.createFromAsset(getActivity().getAssets(),"Roboto_Regular.ttf");
		bold = Typeface.createFromAsset(getActivity().getAssets(),"Roboto_Bold.ttf");
		databaseHandler = new Callback(getActivity());
		// The list is read once when the view is created, so offers stored later do not appear
		// until the view is built again.
		elementList = databaseHandler.getAllElements();
		elementListView = (ListView) view.findViewById(R.id.element_list);
		ElementAdapter adapter = new ElementAdapter();
		elementListView.setAdapter(adapter);
		elementListView.setDivider(new ColorDrawable(Color.TRANSPARENT));
		elementListView.setDividerHeight(10);
		progressWidget = (RadialProgressWidget) view.findViewById(R.id.circular_seek);
		progressWidget.setTouchEnabled(false);
		menuButton = (ImageButton) view.findViewById(R.id.menu_icon);
		walletText = (TextView) view.findViewById(R.id.wallet_amount);
		walletText.setTypeface(bold);
		statusText = (TextView) view.findViewById(R.id.status_text);
		statusText.setTypeface(normal);
		// The credit is shown as the float's default string form, so 12.5 is displayed as "12.5"
		// and no credit is displayed as "0.0".
		walletText.setText(getActivity().getSharedPreferences("free_fund_pref", Context.MODE_PRIVATE).getFloat("wallet_credit", 0f)+"");
		final ActionItem myAccount = new ActionItem(MY_ACCOUNT, " My Account ");
		final ActionItem recharge = new ActionItem(RECHARGE, " Recharge ");
		final ActionItem earnMore = new ActionItem(EARN_MORE, " Earn More ");
		final Action quickAction = new Action(getActivity(),LinearLayout.VERTICAL);
		quickAction.addActionItem(myAccount);
		quickAction.addActionItem(recharge);
		quickAction.addActionItem(earnMore);
		quickAction.setOnActionItemClickListener(new Action.OnActionItemClickListener() {
			
			@Override
			public void onItemClick(Action source, int pos, int actionId) {
				if(actionId == MY_ACCOUNT){
					getActivity().getSupportFragmentManager().beginTransaction()
					.replace(R.id.container, new MyAccount(),MyAccount.class.getName())
					.addToBackStack(Element.class.getName()).commit();
				} else if(actionId == RECHARGE){
					// Recharge opens only when credit reaches minReach. With credit 49.9 the toast
					// appears; with 50.0 the Recharge fragment is shown.
					if(getActivity().getSharedPreferences("free_fund_pref", Context.MODE_PRIVATE).getFloat("wallet_credit", 0f)<minReach){
						Toast.makeText(getActivity() , "Please Earn up to Rs.50 to make recharge request", Toast.LENGTH_SHORT).show();
					} else {
						getActivity().getSupportFragmentManager().beginTransaction()
						.replace(R.id.container, new Recharge(),Recharge.class.getName())
						.addToBackStack(Element.class.getName()).commit();
					}
				} else if (actionId == EARN_MORE){
					shareApp();
				}
			}
		});
		menuButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				quickAction.show(view);	
			}
		});
		setProgress();
	}

	/**
	 * The button's tag holds the ElementOptions set in getView, so one listener serves every row.
	 */
	View.OnClickListener elementListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			openElement((ElementOptions)view.getTag());
		}
	};

	View.OnClickListener shareListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			shareElement((ElementOptions)view.getTag());
		}
	};

	/**
	 * Reads elementList directly, so replacing or changing that list affects what getCount and
	 * getView return.
	 */
	class ElementAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return elementList.size();
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int index, View convertView, ViewGroup group) {
			if(convertView==null){
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.element_view, null);
			}
			
			ImageButton share = (ImageButton) convertView.findViewById(R.id.element_share);
			ImageView elementIcon = (ImageView) convertView.findViewById(R.id.element_icon);
			TextView elementName = (TextView) convertView.findViewById(R.id.element_name);
			TextView elementAmount = (TextView) convertView.findViewById(R.id.amount_hint);
			TextView elementDescription = (TextView) convertView.findViewById(R.id.element_description);
			ImageButton getElement = (ImageButton) convertView.findViewById(R.id.get_element);
			// The row view is tagged with its position, while the buttons below are tagged with
			// the offer object that the listeners read.
			convertView.setTag(index);
			imageLoader.displayImage(elementList.get(index).ic_url, elementIcon, option);
			// The amount shown is payout × stored "value" (default 1) × 60, formatted to at most
			// two decimals. For example, payout "0.5" with value 1 gives "30", and payout "0.123"
			// gives "7.38". A payout that is not a number throws NumberFormatException here.
			elementAmount.setText("Get up to Rs."+new DecimalFormat("##.##").format((Float.parseFloat(elementList.get(index).payout)) *
						getActivity().getSharedPreferences("free_fund_pref", Context.MODE_PRIVATE).getFloat("value", 1f)*(60f)));
			elementName.setText(elementList.get(index).name);
			elementDescription.setText(elementList.get(index).des);
			elementName.setTypeface(bold);
			elementAmount.setTypeface(normal);
			elementDescription.setTypeface(normal);
			getElement.setTag(elementList.get(index));
			getElement.setOnClickListener(elementListener);
			share.setTag(elementList.get(index));
			share.setOnClickListener(shareListener);
			return convertView;
		}
		
		@Override
		public long getItemId(int index) {
			return index;
		}
		
		@Override
		public Object getItem(int index) {
			return elementList.get(index);
		}
	}
	
	/**
	 * Percentage = credit / minReach × 100. For example, credit 20 gives 40 and the text "You need
	 * to earn more Rs.30.0". Credit 60 gives 120, which is capped at 100 and shows the ready
	 * message.
	 */
	private void setProgress(){
		float percentage = (getActivity().getSharedPreferences("free_fund_pref", Context.MODE_PRIVATE).getFloat("wallet_credit", 0f)/minReach)*(100f);
		if(percentage>=100f){
			progressWidget.setCurrentValue(100);
			statusText.setText("You can make recharge now");
		} else {
			progressWidget.setCurrentValue((int)percentage);
			float more = minReach-getActivity().getSharedPreferences("free_fund_pref", Context.MODE_PRIVATE).getFloat("wallet_credit", 0f);
			statusText.setText("You need to earn more Rs."+more);
		}
	}
	
	public void shareElement(ElementOptions elementOptions){
		// Uses the same payout × value × 60 amount as the list rows, and adds a Play Store link to
		// this app's own package.
		String strSharedContent = "Hi Friends,By using this application you will get up to Rs."+new DecimalFormat("##.##").format((Float.parseFloat(elementOptions.payout)) *
						getActivity().getSharedPreferences("free_fund_pref", Context.MODE_PRIVATE).getFloat("value", 1f)*(60f))+" On "+elementOptions.name+"\n"+"https://play.google.com/store/apps/details?id="+getActivity().getApplicationContext().getPackageName();
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Free nCent Dhamaka Offer..!!");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, strSharedContent);
		startActivity(Intent.createChooser(sharingIntent, "Share On"));
	}
	
	public void shareApp(){
		// The referrer part is percent-encoded so that it survives as one query value. After
		// installation it becomes the referrer string that Backend decodes, with google_key as
		// utm_medium. When the preference is missing, utm_medium is empty, and Backend then sends
		// nothing.
		String  strSharedContent = "Friends Join Super DHAMAKA recharge Offers On Free Fund-https://play.google.com/store/apps/details?id="+"com.wallet.ncent.mobile.recharge&referrer=utm_source%3Dandroidapp%26utm_medium%3D"+getActivity().getSharedPreferences("free_fund_pref", Context.MODE_PRIVATE).getString("google_key", "");
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Free nCent Dhamaka Offer..!!");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, strSharedContent);
		startActivity(Intent.createChooser(sharingIntent, "Share On"));
	}
	
	/**
	 * Appends the stored google_key as source and a fixed aff_sub value. The joins use "&", so the
	 * incoming url is expected to have a query string already.
	 */
	private String hasOfferUrl(String url) {
		return url + "&source="+
				getActivity().getSharedPreferences("free_fund_pref", Context.MODE_PRIVATE).getString("google_key", "")+"&aff_sub="+
				"appdiscovery";
	}
	
	/**
	 * The offer's allow flag must be "1" before any store or .apk link is opened. Otherwise a
	 * toast is shown. Every link the page follows is handled by the WebViewClient below.
	 */
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" }) public void openElement(final ElementOptions elementOptions){
		final ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setProgress(0);
		progressDialog.setMessage("Redirecting to landing page..");
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		String url;
		// Only a hasoffer value of "y" (in any case) gets the extra tracking parameters. A null
		// hasoffer throws here.
		if(elementOptions.hasoffer.equalsIgnoreCase("y"))
			url=hasOfferUrl(elementOptions.red_url);
		else
			url=elementOptions.red_url;
		final WebView browser = new WebView(getActivity());
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(browser);
		progressDialog.show();
		// Returning true means the app handles every navigation itself. Store links go to an
		// outside app, links ending in .apk go to an ACTION_VIEW intent, and all other links
		// reload in the same WebView. A null allow value throws in the first two branches.
		browser.setWebViewClient(new WebViewClient() {public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("market://") || url.contains("https://play.google.com/store/apps")) {
				if(elementOptions.allow.equalsIgnoreCase("1")){startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));}
				else{Toast.makeText(getActivity(), "Unable to open this offer..Please make request after some time", Toast.LENGTH_SHORT).show();}
				progressDialog.dismiss();
	        } else if(url.endsWith(".apk")) {
				progressDialog.dismiss();
				if(elementOptions.allow.equalsIgnoreCase("1")) {
					dialog.show();
					browser.setVisibility(View.VISIBLE);
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
			                 Uri.parse(url));
					startActivity(browserIntent);
				} else {
					Toast.makeText(getActivity(), "Unable to open this offer..Please make request after some time", Toast.LENGTH_SHORT).show();
				}
			} else {
				browser.loadUrl(url);
			}
			return true;
    	}
		});
		browser.setWebChromeClient(new WebChromeClient());
		// This check uses the raw red_url, so a direct .apk offer opens at once without the
		// WebView and without the hasOfferUrl parameters.
		if(elementOptions.red_url.contains(".apk")){
			progressDialog.dismiss();
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
	                 Uri.parse(elementOptions.red_url));
			startActivity(browserIntent);
		} else {
			browser.loadUrl(url);
		}
	}
}
