/*
 * Lets the user choose an address string and returns it in the "address" extra with result code 6.
 * The address comes either from saved addresses loaded from DB or from a fresh location fix.
 * LocationHelper reports a fix back to mHandler with message 7, which shows the address and stores
 * it with its coordinates. Coordinates are kept as long microdegrees (degrees × 1E6) and divided
 * by 1E6 for display and for the map link opened from each row's icon. mAddressList backs the
 * adapter and is edited in place on delete.
 */
package org.soltador.accountrecorder.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.data.Address;
import org.soltador.accountrecorder.location.LocationHelper;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.widget.AlertDialog;

public class AddressActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{

	


	TextView mAddressTextView;
	ArrayList<Address> mAddressList;
	AddressAdapter mAdapter;

	LocationHelper mLocationHelper;
	ProgressDialog mProgressDialog;
	
	/**
	 * Created with no Looper argument while the activity is built on the main thread, so
	 * handleMessage runs there and may touch views.
	 */
	Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 7:{
				Log.e("AddCreditActivity", "GET_ADDRESS");
				if(msg.obj!=null){
					mAddressTextView.setText(msg.obj.toString());
					mProgressDialog.cancel();
					
					// 更新地址表
					double latitude = mLocationHelper.getLatitude();
					double longitude = mLocationHelper.getLongitude();
					if(latitude>0 && longitude>0){
						DB db = DB.getInstance(AddressActivity.this);
						String address = mLocationHelper.getAddress();
						long lat = (long) (latitude * 1E6);
						long lng = (long) (longitude * 1E6);
						db.addAddress(address, lat, lng);
					}
				}
				break;
			}
			}
		}
	
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address_layout);
		LocationHelper.getInstance(AddressActivity.this);
		DB db = DB.getInstance(this);
		// The list is loaded after fixAddressData runs, so it reflects whatever that call changed.
		db.fixAddressData();
		mAddressList = db.query(Address.class);
		
		mLocationHelper = LocationHelper.getInstance(AddressActivity.this);
		
		// An empty history only shows a toast; the list and the locate button still work.
		if(mAddressList.size()<=0){
			Toast.makeText(this, "无历史位置", Toast.LENGTH_LONG).show();
		}
		mAddressTextView = (TextView) findViewById(R.id.addressTextView);
		
		ListView addressListView = (ListView) findViewById(R.id.addressListView);
		mAdapter = new AddressAdapter();
		addressListView.setAdapter(mAdapter);
		addressListView.setOnItemClickListener(this);
		addressListView.setOnItemLongClickListener(this);
		
		
		Button btnLocat = (Button) findViewById(R.id.btnLocat);
		btnLocat.setOnClickListener(this);
		
		Button btnSure = (Button) findViewById(R.id.btnSure);
		btnSure.setOnClickListener(this);
		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("正在等待定位...");
		mProgressDialog.setIndeterminate(true);
		// Cancelable lets the user dismiss the wait with back if no fix arrives.
		mProgressDialog.setCancelable(true);

	}

	@Override 
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Address loc = (Address) mAdapter.getItem(position);
		mAddressTextView.setText(loc.address);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		String[] items = new String[]{ "删除"};
		// Captured as final for the dialog callback below.
		final int pos = position;
		new AlertDialog.Builder(this).setItems(items, new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which==0){
					// Removes the row by index from the shared list, then from DB by its
					// coordinates; the adapter refresh then drops the row from view.
					Address address = mAddressList.remove(pos);
					if(address!=null){
						DB db = DB.getInstance(AddressActivity.this);
						db.removeAddress(address.latitude , address.longitude);
					}
					mAdapter.notifyDataSetChanged();
				}
			}
		}).create().show();
		// Returning true consumes the long press, so onItemClick does not also fire.
		return true;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnLocat:{
			mProgressDialog.show();
			// The result arrives later through mHandler message 7, which also closes the dialog.
			mLocationHelper.getLocation(mHandler);
			break;
		}
		case R.id.btnSure:{
			String address = mAddressTextView.getText().toString();
			Intent data = new Intent(this, AddSpendCreditActivity.class);
			data.putExtra("address", address);
			setResult(6, data);
			finish();
			break;
		}
		// Every row icon shares this listener; the tag set in getView tells which row was tapped.
		case R.id.icon:{
			Integer position = (Integer) v.getTag();
			Address addr = (Address) mAdapter.getItem(position);
			String url1 = "http://api.map.baidu.com/marker?location=%.6f,%.6f&title=%s&content=%s&output=html&zoom=5&src=org.soltador.accountrecorder";
			Intent intent = new Intent(this, WebBrowserActivity.class);
			String addressStr = addr.address;
			try {
				// If encoding fails, the raw address is used.
				addressStr = URLEncoder.encode(addr.address, "utf8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Locale.US keeps '.' as the decimal separator, e.g. 31234567 gives "31.234567"; the
			// address fills both title and content.
			String url = String.format(Locale.US, url1,addr.latitude/1E6, addr.longitude/1E6, addressStr, addressStr);
			Log.d(AddressActivity.class.getSimpleName(), "url="+url);
			intent.putExtra("url", url);
			startActivity(intent);
			break;
		}
		}
	}
	
	class AddressAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mAddressList.size();
		}

		@Override
		public Object getItem(int position) {
			return mAddressList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the handlers here use position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Both branches bind the same data. A recycled view gets its tag reset, so an icon tap
			// never points at the row the view showed before.
			if(convertView==null){
				convertView = getLayoutInflater().inflate(R.layout.address_item_layout, null);
				TextView leftTextView = (TextView) convertView.findViewById(R.id.text);
				TextView righTextView = (TextView) convertView.findViewById(R.id.pos);
				Address location  = mAddressList.get(position);
				leftTextView.setText(location.address);
				// Longitude comes first, with two decimals: 121473701 gives "121.47".
				String str = String.format(Locale.US, "%.2f,%.2f", location.longitude/1E6, location.latitude/1E6);
				righTextView.setText(str);
				View icon = convertView.findViewById(R.id.icon);
				icon.setOnClickListener(AddressActivity.this);
				icon.setTag(Integer.valueOf(position));
				
			}else{

				TextView leftTextView = (TextView) convertView.findViewById(R.id.text);
				TextView righTextView = (TextView) convertView.findViewById(R.id.pos);
				Address location  = mAddressList.get(position);
				leftTextView.setText(location.address);
				String str = String.format(Locale.US, "%.2f,%.2f", location.longitude/1E6, location.latitude/1E6);
				righTextView.setText(str);
				View icon = convertView.findViewById(R.id.icon);
				icon.setTag(Integer.valueOf(position));
				icon.setOnClickListener(AddressActivity.this);
				

			}
			return convertView;
			
			
		}
	}
	
	
	
}
