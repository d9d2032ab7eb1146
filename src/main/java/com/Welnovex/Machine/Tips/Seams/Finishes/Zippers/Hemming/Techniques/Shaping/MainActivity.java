/*
 * Shows a ListView of the activity_000_titles strings. On a tap, it takes the class name at the
 * same index in activity_000_classes, so both arrays must keep the same length and order. The name
 * is resolved inside the app's package. An Activity subclass is started; any other class is built
 * with its public no-argument constructor, and runIntent(Context) is called on it.
 */
package com.Welnovex.Machine.Tips.Seams.Finishes.Zippers.Hemming.Techniques.Shaping;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the guides and the video list. A tapped row starts its activity, or calls
 * runIntent on its guide class.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String name = getResources().getStringArray(R.array.activity_000_classes)[position];
        try {
            Class<?> target = Class.forName(getPackageName() + "." + name);
            if (Activity.class.isAssignableFrom(target)) {
                startActivity(new Intent(this, target));
            } else {
                target.getMethod("runIntent", Context.class)
                        .invoke(target.getConstructor().newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            // Any reflection failure, including an exception thrown inside runIntent, becomes an
            // unchecked error that carries the class name.
            throw new IllegalStateException("Can't open " + name, e);
        }
    }
}
