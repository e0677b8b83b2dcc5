/*
 * Country picker that shows a checked list of the names passed in SelectedCountryNameList, filters
 * it by prefix as the user types, and returns the tapped name as SelectedCountry.
 * _lstNameCountryFull keeps every name while _lstNameCountry is the adapter's list; each search
 * rewrites the contents of that same list object, so notifyDataSetChanged shows the filtered rows.
 * A CHOSECOUNTRY extra marks and scrolls to a preselected name, and Back returns whatever
 * selection exists, which may be null.
 */
package jp.bralador.briletor_music.accounts.signup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.bralador.briletor_music.R;

public class RegistrationCountryList extends Activity implements
		TextWatcher {
	private ListView _listViewCountries;
	private EditText _edittextSearch;
	private ArrayAdapter<String> _adapter;

	/**
	 * Backing list of the adapter; the object is assigned once in onCreate, and searches replace
	 * only its contents.
	 */
	private ArrayList<String> _lstNameCountry;
	private ArrayList<String> _lstNameCountryFull = null;
	private String _selectedCountry;
	/**
	 * Position in the displayed, possibly filtered list; -1 means none.
	 */
	private int _index = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.registration_country_list);
		String chooseCountry = "";
		if (getIntent().hasExtra("CHOSECOUNTRY")) {
			chooseCountry = getIntent().getStringExtra("CHOSECOUNTRY");
		}

		this._lstNameCountryFull = this.getIntent().getExtras()
				.getStringArrayList("SelectedCountryNameList");
		// A copy, so clearing the displayed list during a search leaves the full list intact.
		_lstNameCountry = new ArrayList<>();
		_lstNameCountry.addAll(this._lstNameCountryFull);

		this._listViewCountries = (ListView) this.findViewById(R.id.lstCountry);
		_listViewCountries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Toast.makeText(
						getApplicationContext(),
						("You selected: "
								+ ((TextView) view).getText().toString()),
						Toast.LENGTH_SHORT).show();
				// The position indexes the filtered list, so the name is read from _lstNameCountry
				// rather than the full list.
				_index = position;
				_selectedCountry = _lstNameCountry.get(_index);
				backProfile();
			}
		});

		this._adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_checked, _lstNameCountry);
		this._listViewCountries.setAdapter(_adapter);
		if (_index > -1) {

			this._listViewCountries.setItemChecked(_index, true);
			_listViewCountries.setSelection(_index);
			_selectedCountry = _lstNameCountryFull.get(_index);
		}
		this._edittextSearch = (EditText) this
				.findViewById(R.id.edittextSearch);
		_edittextSearch.addTextChangedListener(this);

		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// At this point no filter is applied, so the preselected name is found in the complete
		// list and scrolled to the top.
		if (!chooseCountry.equals("")) {
			int indexSelect = getIndexWithName(chooseCountry);
			this._listViewCountries.setItemChecked(indexSelect, true);
			_listViewCountries
					.setSelectionFromTop(indexSelect, 0);

		}
	}

	/**
	 * Exact-match linear search over the displayed list; returns -1 when the name is absent, for
	 * example after a search has filtered it out.
	 */
	private int getIndexWithName(String nameCountry) {
		for (int i = 0; i < this._lstNameCountry.size(); i++) {
			String result = this._lstNameCountry.get(i);
			if (result.compareTo(nameCountry) == 0) {
				return i;
			}
		}
		return -1;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this._edittextSearch.removeTextChangedListener(this);
	}

	/**
	 * _selectedCountry is null if no row was tapped, and that null is returned as SelectedCountry.
	 */
	public void backProfile() {
		Intent result = new Intent();
		result.putExtra("SelectedCountry", this._selectedCountry);
		this.setResult(RESULT_OK, result);
		this.finish();
	}

	@Override
	public void onBackPressed() {
		backProfile();
	}

	@Override
	public void afterTextChanged(Editable arg0) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// Checks are cleared before every edit because row positions shift once the list is
		// filtered; onTextChanged checks the selected name again afterwards.
		this._listViewCountries.clearChoices();
		// Rebuilds the full list from the displayed one only when it is missing.
		if (this._lstNameCountryFull == null && this._lstNameCountry != null) {
			this._lstNameCountryFull = new ArrayList<>();
			this._lstNameCountryFull.addAll(_lstNameCountry);
		}

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Without a displayed list there is nothing to filter, so the screen closes.
		if (this._lstNameCountry == null) {
			this.finish();
			return;
		}
		// SEARCH WITH NAME
		ArrayList<String> lstNameCountriesSearch = this.searchText(s);
		this._lstNameCountry.clear();
		this._lstNameCountry.addAll(lstNameCountriesSearch);

		// Checks the selected country again at its new position in the filtered list, if it is
		// still present.
		if (_selectedCountry != null) {
			this._index = getIndexWithName(this._selectedCountry);
			if (this._index != -1)
				_listViewCountries.setItemChecked(_index, true);
		}

		this._adapter.notifyDataSetChanged();
	}

	private ArrayList<String> searchText(CharSequence text) {

		ArrayList<String> listCountriesSearch = new ArrayList<>();
		if (text == null) {
			return listCountriesSearch;
		}
		// Case-insensitive prefix match: typing "ja" compares the first two characters of each
		// name in lower case, so "Japan" matches and "Nepal" does not; names shorter than the text
		// are skipped, and empty text keeps every non-null name.
		CharSequence textCompare = text.toString().toLowerCase();

		for (int i = 0; i < this._lstNameCountryFull.size(); i++) {
			String name = this._lstNameCountryFull.get(i);

			if (name != null && name.length() >= textCompare.length()) {

				String temp = name.substring(0, textCompare.length());

				if (temp.toLowerCase().equals(textCompare)) {
					listCountriesSearch.add(name);
				}
			}
		}

		return listCountriesSearch;
	}
}
