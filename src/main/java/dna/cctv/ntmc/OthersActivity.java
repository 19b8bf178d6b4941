/*
 * Lists other users, fetched once when the activity is created, and opens CCTVListActivity for the
 * tapped user with the user object in the "usr" extra. The request callback parses the reply into
 * lsUser, which OthersAdapter renders with each user's name and picture. A banner ad is also
 * loaded.
 */
package dna.cctv.ntmc;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import dna.db.user;
import dna.webservice.HttpListener;
import dna.webservice.HttpRequest;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import net.hasna.cctv.R;

public class OthersActivity extends Activity {
    OthersAdapter adp;
    ListView lv;
    /**
     * Shared with OthersAdapter as its backing list, so it is refilled in place and then followed
     * by notifyDataSetChanged.
     */
    List<user> lsUser;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_others);
        lsUser=new ArrayList<user>();

        lv=findViewById(R.id.list1);
        adp=new OthersAdapter(this,R.layout.menurow,lsUser);
        lv.setAdapter(adp);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                user u=lsUser.get(position);
                Intent i=new Intent(getApplicationContext(),CCTVListActivity.class);
                // This putExtra overload accepts user only because it is Serializable or
                // Parcelable; the receiving activity reads it back under the same "usr" key.
                i.putExtra("usr",u);
                startActivity(i);
            }
        });

        // The request has an empty body; the list is the same whoever is signed in.
        HttpRequest.instance().request(new ProgressDialog(this), new HttpListener() {
                    @Override
                    public int onHttpResponse(int requestCode, String result, Dialog dlg) {
                        dlg.dismiss();
                        // strip the server's marker before parsing the JSON
                        result = result.replace("<<c>>", "").trim();

                        Gson gson = new Gson();
                        JsonReader reader = new JsonReader(new StringReader(result));
                        reader.setLenient(true);
                        List<user>lsResult=null;
                        try {
                            lsResult=gson.fromJson(reader, new TypeToken<List<user>>(){}.getType());
                        } catch (JsonParseException e) {
                            // not a list: show no users
                        }

                        // Only a non-empty list replaces the rows, so an empty array or a reply
                        // that does not parse leaves the list as it was, which is empty on first
                        // load.
                        if(lsResult!=null && lsResult.size()>0){
                            lsUser.clear();
                            lsUser.addAll(lsResult);
                            adp.notifyDataSetChanged();
                        }

                        return 0;
                    }

                    @Override
                    public void onError(int requestCode, String result, Dialog dlg) {
                        dlg.dismiss();
                    }

                    @Override
                    public int onHttpAuthorized(int requestCode) {
                        return 0;
                    }
                }
                , "http://service.example/getothers.php"
                , ""
                , 0);

        // The ad request is independent of the user list and starts while that request may still
        // be running.
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * It is a non-static inner class so that it can call the activity's getSystemService and
     * getApplicationContext directly.
     */
    private class OthersAdapter extends ArrayAdapter<user> {

        private List<user> items;
        int layout;

        public OthersAdapter(Context context, int layout, List<user> items) {
            super(context, layout, items);
            this.items = items;
            this.layout=layout;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(layout, null);
            }

            user p = items.get(position);

            if (p != null) {
                ImageView iicon=v.findViewById(R.id.menuicon);
                TextView tname=v.findViewById(R.id.tmenu);
                tname.setTextColor(Color.BLACK);

                // Using the application context ties the image load to the app rather than to this
                // activity's lifecycle.
                Glide.with(getApplicationContext()).load(p.getPp()).placeholder(R.drawable.icon).into(iicon);

                if (tname != null) {
                    tname.setText(p.getName());
                }
            }

            return v;
        }
    }
}
