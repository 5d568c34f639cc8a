/*
 * Builds a plain ListView in code, with no layout file, from the screen titles. A tap starts the
 * activity whose class name sits at the same position in the class-name array.
 */
package com.mivorio.dev28487.app291146;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the radio screens by title (R.array.screen_titles) and opens the chosen one
 * (R.array.screen_classes, same order). The screens' Up comes back here (R.array.activity_000_classes).
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.screen_titles)));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped position indexes screen_classes directly, so that array must keep the same
		// length and order as screen_titles.
		startActivity(new Intent().setClassName(this, getResources().getStringArray(R.array.screen_classes)[position]));
	}
}
