/*
 * Lets the user pick a club and a level for each of seven club slots, keeps those picks in one
 * flat int array, and starts or stops GcwrService with them. onCreate first reads the club records
 * from an XML asset, then restores the picks from shared preferences and fills the spinners. The
 * spinner listeners write each later change back into the same array, and onDestroy saves it.
 * Starting the service needs the overlay permission on API 23 and up, and the spinners and Start
 * button stay disabled while it runs.
 */
package com.lormelio.gcguider;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class MainActivity extends AppCompatActivity
{
	/**
	 * Number of bags the loops walk over; with one bag, only bag 0 is addressed and the bag term
	 * of every index is zero.
	 */
	private final static int MAX_BAG_NUM = 1;
	private ArrayList<Club> mClubDbList;
	/**
	 * Two entries per slot, a 1-based club id then a 1-based level: slot i of bag 0 uses entries
	 * 2i and 2i+1, so slot 3 uses entries 6 and 7. The array is sized to 70 in loadClubSettings.
	 */
	private int[] mClubSettings;
	private int mSelectedBallPower;
	private int mSelectedClubType;

	/**
	 * Entry i of this array and of mLevelSpinnerIds belong to the same slot i, and that slot
	 * number is also what setLevelSpinnerItem passes as the club type.
	 */
	private static final int[] mNameSpinnerIds = {
			R.id.spinDriverName,
			R.id.spinWoodName,
			R.id.spinLongIronName,
			R.id.spinShortIronName,
			R.id.spinWedgeName,
			R.id.spinRoughIronName,
			R.id.spinSandWedgeName,
	};
	private static final int[] mLevelSpinnerIds = {
			R.id.spinDriverLevel,
			R.id.spinWoodLevel,
			R.id.spinLongIronLevel,
			R.id.spinShortIronLevel,
			R.id.spinWedgeLevel,
			R.id.spinRoughIronLevel,
			R.id.spinSandWedgeLevel,
	};

	private static final int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 10102;
	private AdapterView.OnItemSelectedListener OnClubSpinnerSelected = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int i, long l)
		{
			// The spinner's tag must read "bag, slot"; a tag without a comma or with non-numeric
			// parts throws here.
			String tag = (String)parent.getTag();
			String[] tagId = tag.split(",");
			int bag = Integer.parseInt(tagId[0].trim());
			int index = Integer.parseInt(tagId[1].trim());
			// Position i becomes club id i+1, so the third item stores 3. The level list is
			// rebuilt for the new club before the stored level is applied again.
			mClubSettings[bag * 5 * 2 + (index * 2)] = i + 1;
			Spinner levelSpinner = (Spinner)findViewById(mLevelSpinnerIds[index]);
			setLevelSpinnerItem(mClubDbList, levelSpinner, index,i + 1);

			int selectLevel = mClubSettings[bag * 5 * 2 + (index * 2) +  1];
			// The stored level is 1-based, so it is converted back to a 0-based position, kept
			// within the new club's levels.
			levelSpinner.setSelection(Math.min(selectLevel, levelSpinner.getCount())-1);
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView)
		{

		}
	};

	private AdapterView.OnItemSelectedListener OnLevelSpinnerSelected = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int i, long l)
		{
			String tag = (String)parent.getTag();
			String[] tagId = tag.split(",");
			int bag = Integer.parseInt(tagId[0].trim());
			int index = Integer.parseInt(tagId[1].trim());
			// Only the level is stored, as position + 1; the club id entry stays as the name
			// spinner wrote it.
			mClubSettings[bag * 5 * 2 + (index * 2) + 1] = i + 1;
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView)
		{

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Club data has to be loaded first, because loadClubSettings builds each level list from
		// mClubDbList.
		loadClubData();
		loadClubSettings();

		// 실행 중인 서비스가 있으면 중지 시켜줌
		if (isMyServiceRunning(GcwrService.class))
		{
			stopService(new Intent(this, GcwrService.class));
		}

		Button btStart = (Button)findViewById(R.id.bt_start);
		btStart.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Starts the service now, or after the overlay permission screen returns.
				checkPermission();
			}
		});

		Button btStop = (Button)findViewById(R.id.bt_stop);
		btStop.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				stopService(new Intent(MainActivity.this, GcwrService.class));
				// Undoes the locking done by startOverlayService, so the picks can be edited
				// again.
				setSpinnersEnabled(true);

				Button btStart = (Button)findViewById(R.id.bt_start);
				btStart.setEnabled(true);
				view.setEnabled(false);
			}
		});

		for (int i = 0; i < 7; i++)
		{
			Spinner nameSpinner = (Spinner)findViewById(mNameSpinnerIds[i]);
			nameSpinner.setOnItemSelectedListener(OnClubSpinnerSelected);

			Spinner levelSpinner = (Spinner)findViewById(mLevelSpinnerIds[i]);
			levelSpinner.setOnItemSelectedListener(OnLevelSpinnerSelected);
		}
	}

	@Override
	protected void onDestroy()
	{
		SharedPreferences pref;
		SharedPreferences.Editor editor;

		pref = getSharedPreferences("local_preference", MODE_PRIVATE);
		editor = pref.edit();

		for (int i = 0; i < mClubSettings.length; i++)
		{
			// Writes keys club_settings_0 to club_settings_69, the same keys loadClubSettings
			// reads. commit writes them synchronously before the activity is torn down.
			editor.putInt("club_settings_" + String.format("%d", i), mClubSettings[i]);
		}

		editor.commit();

		super.onDestroy();
	}

	public void checkPermission()
	{
		if (Build.VERSION.SDK_INT >= 23)
		{
			// Without the overlay permission, the system settings screen for this package opens,
			// and onActivityResult continues from there.
			if (!Settings.canDrawOverlays(this))
			{
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:" + getPackageName()));
				startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
			}
			else
			{
				startOverlayService();
			}
		}
		else
		{
			startOverlayService();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// If the user comes back without granting the permission, nothing starts and the Start
		// button stays enabled.
		if (requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE)
		{
			if (Settings.canDrawOverlays(this))
				startOverlayService();
		}
	}

	public void startOverlayService()
	{
		Intent intent = new Intent(this, GcwrService.class);

		// The service receives the whole settings array, and the selected bag is always 0.
		intent.putExtra("club_settings", mClubSettings);
		intent.putExtra("selected_bag", 0);
		intent.putExtra("selected_club_type", mSelectedClubType);
		intent.putExtra("selected_ball_power", mSelectedBallPower);

		setSpinnersEnabled(false);

		Button btnStart = (Button)findViewById(R.id.bt_start);
		btnStart.setEnabled(false);

		Button btnStop = (Button)findViewById(R.id.bt_stop);
		btnStop.setEnabled(true);

		startService(intent);
	}

	private void loadClubData()
	{
		AssetManager assetManager = getBaseContext().getAssets();
		try
		{
			InputStream inputStream = assetManager.open("club_data.xml");

			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			SAXParser saxParser = parserFactory.newSAXParser();

			XMLReader xmlReader = saxParser.getXMLReader();
			ClubXMLHandler myXMLHandler = new ClubXMLHandler();
			xmlReader.setContentHandler(myXMLHandler);

			xmlReader.parse(new InputSource(inputStream));

			// If the asset is missing or fails to parse, the exception is only printed and
			// mClubDbList stays null.
			mClubDbList = myXMLHandler.getClubList();

			inputStream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		// Compares the class name against each running service that the system reports.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName()))
			{
				return true;
			}
		}
		return false;
	}

	private void loadClubSettings()
	{
		SharedPreferences pref;

		mClubSettings = new int[70];
		pref = getSharedPreferences("local_preference", MODE_PRIVATE);
		for (int i = 0; i < mClubSettings.length; i++)
		{
			// Entries with no saved value default to 1, which means the first club at level 1.
			mClubSettings[i] = pref.getInt("club_settings_" + String.format("%d", i), 1);
		}

		mSelectedBallPower = pref.getInt("selected_ball_power", 0);
		mSelectedClubType = pref.getInt("selected_club_type", 0);

		for (int bag = 0; bag < MAX_BAG_NUM; bag++)
		{
			for (int i = 0; i < 7; i++)
			{
				int index = bag * 5 * 2 + (i * 2);
				int clubTypeId = mClubSettings[index];
				int clubLevel = mClubSettings[index + 1];

				Spinner nameSpinner = (Spinner)findViewById(mNameSpinnerIds[i]);
				// Stored ids are 1-based, so id 1 selects position 0.
				nameSpinner.setSelection(clubTypeId-1);

				Spinner levelSpinner = (Spinner)findViewById(mLevelSpinnerIds[i]);
				setLevelSpinnerItem(mClubDbList, levelSpinner, i, clubTypeId);
				levelSpinner.setSelection(clubLevel-1);
			}
		}
	}

	private void setSpinnersEnabled(boolean isEnabled)
	{
		for (int bag = 0; bag < MAX_BAG_NUM; bag++)
		{
			for (int i = 0; i < 7; i++)
			{
				// With bag fixed at 0, this reads entry i of each id array, covering all seven
				// slots.
				Spinner nameSpinner = (Spinner)findViewById(mNameSpinnerIds[i + (bag * 1)]);
				nameSpinner.setEnabled(isEnabled);

				Spinner levelSpinner = (Spinner)findViewById(mLevelSpinnerIds[i + (bag * 1)]);
				levelSpinner.setEnabled(isEnabled);
			}
		}
	}

	/**
	 * Looks up the level-1 record for slot type clubType and club innerId, then lists levels 1 to
	 * max_level as strings. For example, a max_level of 4 gives "1" to "4". A level-1 record must
	 * exist for that pair.
	 */
	private void setLevelSpinnerItem(ArrayList<Club> arrClub, Spinner spinner, int clubType, int innerId)
	{
		ArrayList<String> levelList = new ArrayList<String>();
		Club firstLevelClub = findClubById(arrClub, clubType, innerId, 1);
		for (int level = 1; level <= firstLevelClub.max_level; level++)
		{
			levelList.add(String.format("%d", level));
		}

		// ID 값에 대한 Level 값
		ArrayAdapter<String> levelAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, levelList);
		spinner.setAdapter(levelAdapter);

	}

	/**
	 * Scans the list in order and returns the first record whose type, inner id and level all
	 * match, or null when none does.
	 */
	public Club findClubById(ArrayList<Club> list, int type, int inner_id, int level)
	{
		for (int i = 0; i < list.size(); i++)
		{
			Club c = list.get(i);
			if ((c.type == type) && (c.inner_id == inner_id) && (c.level == level))
			{
				return c;
			}
		}

		return null;
	}
}
