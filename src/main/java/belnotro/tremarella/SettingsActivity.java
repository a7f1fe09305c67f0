/*
 * Settings screen with two checkboxes that turn the deactive_audio and deactive_effetti flags in
 * the account_data preferences on and off, each shown next to a volume icon. onCreate loads both
 * flags and shows them in the UI. It then attaches click listeners that write each checkbox's new
 * state straight back to the preferences and swap the matching icon.
 */
package belnotro.tremarella;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

public class SettingsActivity extends AppCompatActivity {
	
	CheckBox disattiva_audio;
	CheckBox disattiva_effetti;
	/**
	 * These two hold the stored flags only while onCreate runs; the click listeners read the
	 * checkboxes, not these fields.
	 */
	Boolean deactive_audio=false;
	Boolean deactive_effetti=false;
	TextView text;
	Typeface badaboom;
	SharedPreferences settings;
	ImageView disattiva_audio_icon;
	ImageView disattiva_effetti_icon;
	
	/**
	 * Both icons are built once in onCreate and shared by the two rows: off when a flag is set, on
	 * when it is cleared.
	 */
	IconicsDrawable volumeOffIcon;
	IconicsDrawable volumeOnIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, because a LayoutInflater accepts only one factory and
		// AppCompat would otherwise install its own there. Wrapping the delegate keeps AppCompat's
		// view handling while Iconics processes the layout that setContentView inflates.
		LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		getSupportActionBar().hide();
		// Same preferences file as SfidaActivity's user_id lookup; keys that were never written
		// read as false below.
		settings = getSharedPreferences("account_data", MODE_PRIVATE);
		badaboom = Typeface.createFromAsset(getAssets(), "badaboom.ttf");
		text = (TextView) findViewById(R.id.text);
		disattiva_audio = (CheckBox) findViewById(R.id.disattiva_audio);
		disattiva_effetti = (CheckBox) findViewById(R.id.disattiva_effetti);
		disattiva_audio.setTypeface(badaboom);
		disattiva_effetti.setTypeface(badaboom);
		text.setTypeface(badaboom);
		disattiva_audio_icon = (ImageView) findViewById(R.id.disattiva_audio_icon);
		disattiva_effetti_icon = (ImageView) findViewById(R.id.disattiva_effetti_icon);
		
		deactive_audio = settings.getBoolean("deactive_audio", false);
		deactive_effetti = settings.getBoolean("deactive_effetti", false);
		volumeOffIcon =new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_volume_off).color(Color.WHITE).sizeDp(24);
		volumeOnIcon =new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_volume_up).color(Color.WHITE).sizeDp(24);

		
		// Only the set case is applied; an unset flag leaves the checkbox and icon as the layout
		// inflated them.
		if(deactive_audio)
		{
			disattiva_audio.setChecked(true);
			disattiva_audio_icon.setImageDrawable(volumeOffIcon);
		}
		
		if(deactive_effetti)
		{
			disattiva_effetti.setChecked(true);
			disattiva_effetti_icon.setImageDrawable(volumeOffIcon);
		}
		
	    disattiva_audio.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// By the time onClick runs, the CheckBox has already toggled itself, so isChecked
				// returns the new state being saved.
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("deactive_audio", disattiva_audio.isChecked());
				// commit writes synchronously on the UI thread, so the value is stored before the
				// icon changes.
				editor.commit();
				if(disattiva_audio.isChecked())
				{
					disattiva_audio_icon.setImageDrawable(volumeOffIcon);
				}
				else
				{
					disattiva_audio_icon.setImageDrawable(volumeOnIcon);
				}
				
			}
		});
		
		disattiva_effetti.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same handling as the audio listener, applied to the effects flag and using the
				// same two icons.
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("deactive_effetti", disattiva_effetti.isChecked());
				editor.commit();
				if(disattiva_effetti.isChecked())
				{
					disattiva_effetti_icon.setImageDrawable(volumeOffIcon);
				}
				else
				{
					disattiva_effetti_icon.setImageDrawable(volumeOnIcon);
				}
				
			}
		});
		
	}

}
