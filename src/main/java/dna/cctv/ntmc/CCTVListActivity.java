/*
 * Lists the CCTV links of the user passed in the "usr" extra and opens the player on a tapped one.
 * onCreate binds an empty lsCCTV to the list view through MyCCTVActivity's adapter and posts the
 * user's uid to the gettvbyuser service. The response callback parses the reply into lsCCTV and
 * refreshes the adapter. The click listener reads from that same list, so a row's position picks
 * its link.
 */
package dna.cctv.ntmc;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import dna.db.cctv;
import dna.db.user;
import dna.webservice.HttpListener;
import dna.webservice.HttpRequest;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import net.hasna.cctv.R;

import tcking.github.com.giraffeplayer.GiraffePlayerActivity;

/**
 * The links of the user handed in the extra "usr"; a tap watches one.
 */
public class CCTVListActivity extends Activity {
    MyCCTVActivity.CCTVAdapter adp;
    List<cctv> lsCCTV;
    ListView lv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cctv_list);
        // A missing extra gives null here, and building the request below then throws
        // NullPointerException on usr.getUid().
        user usr = (user) getIntent().getSerializableExtra("usr");

        lsCCTV = new ArrayList<cctv>();
        lv = findViewById(R.id.list1);
        // lsCCTV is both what the adapter is built on and what the click listener indexes. Later
        // results are appended to it rather than replacing the field.
        adp = new MyCCTVActivity.CCTVAdapter(this, R.layout.menurow, lsCCTV);
        lv.setAdapter(adp);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GiraffePlayerActivity.configPlayer(CCTVListActivity.this).play(lsCCTV.get(position).getUrl());
            }
        });

        HttpRequest.instance().request(new ProgressDialog(this), new HttpListener() {
                    @Override
                    public int onHttpResponse(int requestCode, String result, Dialog dlg) {
                        // The dialog is dismissed first so it closes even when the body turns out
                        // not to be a list.
                        dlg.dismiss();
                        // Every "<<c>>" marker and the surrounding whitespace are removed so only
                        // the JSON text reaches the reader.
                        result = result.replace("<<c>>", "").trim();

                        JsonReader reader = new JsonReader(new StringReader(result));
                        // Lenient mode lets Gson accept loosely formed JSON, such as unquoted or
                        // single-quoted strings.
                        reader.setLenient(true);
                        List<cctv> lsResult = null;
                        try {
                            // An object such as {"error":"database down"} in place of an array
                            // throws JsonParseException and leaves lsResult null. An empty body
                            // makes Gson return null.
                            lsResult = new Gson().fromJson(reader, new TypeToken<List<cctv>>(){}.getType());
                        } catch (JsonParseException e) {
                            // not a list: show no links
                        }

                        // A null or empty result leaves the list and adapter untouched, so no rows
                        // are shown.
                        if (lsResult != null && lsResult.size() > 0) {
                            lsCCTV.addAll(lsResult);
                            adp.notifyDataSetChanged();
                        }
                        // HttpAgent ignores this return value.
                        return 0;
                    }

                    @Override
                    public void onError(int requestCode, String result, Dialog dlg) {
                        // On failure only the dialog is closed and the list stays empty.
                        dlg.dismiss();
                    }

                    @Override
                    public int onHttpAuthorized(int requestCode) {
                        return 0;
                    }
                }
                , "http://service.example/gettvbyuser.php"
                , "uid=" + usr.getUid()
                , 0);
    }
}
