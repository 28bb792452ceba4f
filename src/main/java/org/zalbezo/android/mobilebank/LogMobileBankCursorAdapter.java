/*
 * Binds one row of the logmobilebank table to a list item for the log screen. It extends
 * SimpleCursorAdapter, but its bindView override reads seven columns by name and writes them into
 * seven TextViews in the item layout. Each value gets a fixed English label, so the from/to
 * mapping that callers pass is not used for binding.
 */
package org.zalbezo.android.mobilebank;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.Filterable;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import org.zalbezo.android.R;

public class LogMobileBankCursorAdapter extends SimpleCursorAdapter implements Filterable {

    public LogMobileBankCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);

    }

    /**
     * Called for each visible row with the cursor already moved to that row. Views are found again
     * on every bind, with no holder cache.
     */
    @Override
    public void bindView(View view, Context context, Cursor c) {

        // The column names must match the keys MobileBankDB.add writes. card_number holds whatever
        // add received as its report argument.
        String db_serv_number = c.getString(c.getColumnIndex("db_serv_number"));
        String type_operation=c.getString(c.getColumnIndex("type_operation"));
        String type_operation_name=c.getString(c.getColumnIndex("type_operation_name"));
        String card_number=c.getString(c.getColumnIndex("card_number"));
        String summa=c.getString(c.getColumnIndex("summa"));
        String valut_operation=c.getString(c.getColumnIndex("valut_operation"));
        String dt=c.getString(c.getColumnIndex("dt"));

        TextView viewDb_serv_number= (TextView) view.findViewById(R.id.db_serv_number);
        TextView viewType_operation= (TextView) view.findViewById(R.id.type_operation);
        TextView viewType_operation_name= (TextView) view.findViewById(R.id.type_operation_name);
        TextView viewCard_number= (TextView) view.findViewById(R.id.card_number);
        TextView viewSumma= (TextView) view.findViewById(R.id.summa);
        TextView viewValut_operation= (TextView) view.findViewById(R.id.valut_operation);
        TextView viewDt= (TextView) view.findViewById(R.id.dt);

        // String concatenation turns a SQL NULL into the text "null". For example, a row with no
        // dt shows "DATE: null".
        viewDb_serv_number.setText("SERV NUMBER: "+db_serv_number);
        viewType_operation.setText("TYPE OPERATION: "+type_operation);
        viewType_operation_name.setText("TYPE OPERATION NAME: "+type_operation_name);
        viewCard_number.setText("CARD NUMBER: "+card_number);
        viewSumma.setText("SUM:"+summa);
        viewValut_operation.setText("VALUT OPERATION: "+valut_operation);
        viewDt.setText("DATE: "+dt);


    }
}
