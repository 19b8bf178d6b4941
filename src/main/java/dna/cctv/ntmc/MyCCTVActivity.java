/*
 * Lets a user sign in to a remote service, then list, add, edit, delete and play that user's own
 * camera links. onCreate wires the buttons and the list to three static dialog builders, which
 * pass what the user typed back through small listener interfaces. The login, register, submit and
 * delete callbacks send form-encoded requests through the HttpRequest singleton, and most
 * successful replies end in loadLink refetching the list. The signed-in state lives in the "uid"
 * and "name" preferences, which decide at start which panel is visible and supply the uid for add
 * and list requests. lsCCTV is shared between loadLink, which replaces its contents, and
 * CCTVAdapter, which renders it.
 */
package dna.cctv.ntmc;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import dna.db.cctv;
import dna.db.user;
import dna.util.function;
import dna.webservice.HttpListener;
import dna.webservice.HttpRequest;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import net.hasna.cctv.R;

import tcking.github.com.giraffeplayer.GiraffePlayerActivity;

public class MyCCTVActivity extends Activity {
    /**
     * Holds this activity so the anonymous listeners can use it as a Context, and cast it back to
     * Activity for the dialogs and the player.
     */
    Context ctx;
    RelativeLayout rllogin;
    RelativeLayout rlprofile;
    Button bLogin;
    Button bLogout;
    Button bAdd;
    TextView tname;
    CCTVAdapter adp;
    /**
     * The same list object is handed to CCTVAdapter, so it is only changed in place (clear,
     * addAll) and then followed by notifyDataSetChanged; reassigning it would leave the adapter
     * showing the old list.
     */
    List<cctv>lsCCTV;
    ListView lv;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_cctv);
        ctx=this;

        rllogin=findViewById(R.id.rllogin);
        rlprofile=findViewById(R.id.rlprofile);
        tname=findViewById(R.id.tname);

        bLogin = findViewById(R.id.blogin);
        bLogout=findViewById(R.id.blogout);
        bAdd = findViewById(R.id.badd);
        lv=findViewById(R.id.list1);

        lsCCTV=new ArrayList<cctv>();
        adp=new CCTVAdapter(ctx, R.layout.menurow, lsCCTV);
        lv.setAdapter(adp);

        bLogout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Logging out writes empty strings instead of removing the keys; the start-up
                // check and the login check both treat an empty uid as signed out.
                function.savePreverence(ctx, "uid", "");
                function.savePreverence(ctx, "name", "");
                rlprofile.setVisibility(View.GONE);
                rllogin.setVisibility(View.VISIBLE);
                // Clearing the rows keeps the previous user's cameras from staying on screen after
                // the profile panel is hidden.
                lsCCTV.clear();
                adp.notifyDataSetChanged();
            }
        });

        bLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Login runs in two steps: the dialog collects the fields, then this callback
                // posts them and decides from the reply whether the user is signed in.
                MyCCTVActivity.createDialogLogin((Activity) ctx, new loginDilogListener() {
                    public void onLoginChoice(String username, String password) {
                        HttpRequest.instance().request(new ProgressDialog(ctx), new HttpListener() {
                                    @Override
                                    public int onHttpResponse(int requestCode, String result, Dialog dlg) {
                                        dlg.dismiss();
                                        // strip the server's marker before parsing the JSON
                                        result = result.replace("<<c>>", "").trim();

                                        Gson gson = new Gson();
                                        JsonReader reader = new JsonReader(new StringReader(result));
                                        // Lenient mode lets Gson accept replies that are not
                                        // strict JSON, such as unquoted names or single-quoted
                                        // strings, instead of failing.
                                        reader.setLenient(true);
                                        user usr=null;
                                        try {
                                            // A reply that is not a user object throws
                                            // JsonParseException, so usr stays null and the panels
                                            // do not change.
                                            usr=gson.fromJson(reader, user.class);
                                        } catch (JsonParseException e) {
                                            // not a user: stay logged out
                                        }

                                        // Only a parsed user with a non-empty uid counts as a
                                        // successful login; a user whose uid is null or "" leaves
                                        // the login panel showing with no message.
                                        if (usr != null && usr.getUid() != null && usr.getUid().length() > 0) {
                                            // Saving uid and name lets the next launch skip login
                                            // and lets loadLink read the uid.
                                            function.savePreverence(ctx, "uid", usr.getUid());
                                            function.savePreverence(ctx, "name", usr.getName());
                                            rllogin.setVisibility(View.GONE);
                                            rlprofile.setVisibility(View.VISIBLE);
                                            tname.setText(usr.getName());
                                            // This call has to come after the uid is saved,
                                            // because loadLink reads it from the preferences when
                                            // it builds its request.
                                            loadLink();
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
                                , "http://service.example/login.php"
                                , "n=" + Uri.encode(username) + "&p=" + Uri.encode(password)
                                , 0);
                    }

                    // The login dialog's register button leads here; createDialogLogin dismisses
                    // the login dialog after this opens the register dialog.
                    public void onRegisterChoice() {
                        MyCCTVActivity.createDialogRegister((Activity) ctx, new registerDilogListener() {
                            public void onRegisterChoice(String username, String password) {
                                HttpRequest.instance().request(new ProgressDialog(ctx), new HttpListener() {
                                            @Override
                                            public int onHttpResponse(int requestCode, String result, Dialog dlg) {
                                                dlg.dismiss();
                                                // The reply body is not read: any response that
                                                // reaches onHttpResponse is shown as a successful
                                                // registration, and the user must still log in
                                                // separately.
                                                Toast.makeText(ctx, "Register Success,Now you can login!", Toast.LENGTH_LONG).show();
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
                                        , "http://service.example/addusr.php"
                                        , "n=" + Uri.encode(username) + "&p=" + Uri.encode(password)
                                        , 0);
                            }
                        });
                    }
                });
            }
        });

        bAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Passing null puts the dialog in add mode, with a Submit label and the delete
                // button hidden.
                MyCCTVActivity.createDialogLink((Activity) ctx, null, new linkDilogListener() {
                    public void onSubmited(String name,String link,String tvid) {
                        HttpRequest.instance().request(new ProgressDialog(ctx), new HttpListener() {
                                    @Override
                                    public int onHttpResponse(int requestCode, String result, Dialog dlg) {
                                        dlg.dismiss();
                                        Toast.makeText(ctx, "Add Success", Toast.LENGTH_LONG).show();
                                        loadLink();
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
                                , "http://service.example/addlink.php"
                                , "n=" + Uri.encode(name) + "&l=" + Uri.encode(link)+"&u="+ function.getPreverence(ctx,"uid")
                                , 0);
                    }

                    // In add mode the delete button is hidden, so the dialog never calls this.
                    public void onDelete(String tvid) {

                    }

                    public void onWatch(String name, String link){
                        // Plays the link as it is currently typed in the dialog, without saving
                        // it; the dialog stays open underneath.
                        GiraffePlayerActivity.configPlayer((Activity) ctx).play(link);
                    }
                });
            }
        });


        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // position indexes lsCCTV directly, which matches the row order because the
                // adapter renders that same list.
                MyCCTVActivity.createDialogLink((Activity) ctx, lsCCTV.get(position), new linkDilogListener() {
                    public void onSubmited(String name, String link ,String tvid) {
                        HttpRequest.instance().request(new ProgressDialog(ctx), new HttpListener() {
                                    @Override
                                    public int onHttpResponse(int requestCode, String result, Dialog dlg) {
                                        dlg.dismiss();
                                        Toast.makeText(ctx, "Update Success", Toast.LENGTH_LONG).show();
                                        loadLink();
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
                                , "http://service.example/updatelink.php"
                                , "n=" + Uri.encode(name) + "&l=" + Uri.encode(link)+"&i="+tvid
                                , 0);
                    }

                    public void onDelete(String tvid) {
                        HttpRequest.instance().request(new ProgressDialog(ctx), new HttpListener() {
                                    @Override
                                    public int onHttpResponse(int requestCode, String result, Dialog dlg) {
                                        dlg.dismiss();
                                        Toast.makeText(ctx, "Delete Success", Toast.LENGTH_LONG).show();
                                        loadLink();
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
                                , "http://service.example/deletelink.php"
                                , "i=" + tvid
                                , 0);
                    }

                    public void onWatch(String name, String link){
                        GiraffePlayerActivity.configPlayer((Activity) ctx).play(link);
                    }
                });
            }
        });

        // At start the stored uid chooses the panel; a missing or empty uid shows the login panel
        // and loads nothing.
        String uid=function.getPreverence(ctx,"uid");

        if(uid!=null && uid.length()>0){
            rllogin.setVisibility(View.GONE);
            rlprofile.setVisibility(View.VISIBLE);

            String name=function.getPreverence(ctx,"name");
            tname.setText(name);

            loadLink();
        }
        else{
            rllogin.setVisibility(View.VISIBLE);
            rlprofile.setVisibility(View.GONE);
        }

    }

    /**
     * Builds and shows a cancelable dialog with no title. Login passes the typed text to the
     * listener without checks, so empty fields are sent as empty strings. The dialog is dismissed
     * only after the listener returns, in both the login and register paths.
     */
    public static void createDialogLogin(final Activity context, final loginDilogListener listener) {
        View dialogLayout = context.getLayoutInflater().inflate(R.layout.dialog_login, null);
        final Dialog dialog = new Dialog(context);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        final TextView tusername=dialogLayout.findViewById(R.id.tusername);
        final TextView tpassword=dialogLayout.findViewById(R.id.tpassword);

        Button blogin = dialogLayout.findViewById(R.id.blogin);
        Button bcancel = dialogLayout.findViewById(R.id.bcancel);
        Button bregister = dialogLayout.findViewById(R.id.bregister);

        bcancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        blogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String username=tusername.getText().toString();
                String password=tpassword.getText().toString();
                listener.onLoginChoice(username,password);
                dialog.dismiss();
            }
        });

        bregister.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                listener.onRegisterChoice();
                dialog.dismiss();
            }
        });

        dialog.setContentView(dialogLayout);
        dialog.show();
    }

    /**
     * Shows the sign-up dialog. The listener is called only when the password and retype fields
     * are equal by case-sensitive String.equals, so "abc" and "abC" fail. On a mismatch a toast
     * appears and the dialog stays open so the user can correct it.
     */
    public static void createDialogRegister(final Activity context, final registerDilogListener listener) {
        View dialogLayout = context.getLayoutInflater().inflate(R.layout.dialog_register, null);
        final Dialog dialog = new Dialog(context);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        final TextView tusername=dialogLayout.findViewById(R.id.tusername);
        final TextView tpassword=dialogLayout.findViewById(R.id.tpassword);
        final TextView tcpassword=dialogLayout.findViewById(R.id.tretypepassword);

        Button bcancel = dialogLayout.findViewById(R.id.bcancel);
        Button bregister = dialogLayout.findViewById(R.id.bregister);

        bcancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        bregister.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(tcpassword.getText().toString().equals(tpassword.getText().toString())) {
                    String username = tusername.getText().toString();
                    String password = tpassword.getText().toString();
                    listener.onRegisterChoice(username, password);
                    dialog.dismiss();
                }
                else{
                    Toast.makeText(context,"Password Not Match",Toast.LENGTH_LONG).show();
                }
            }
        });

        dialog.setContentView(dialogLayout);
        dialog.show();
    }

    /**
     * Fetches the signed-in user's links and replaces lsCCTV with them. A reply that does not
     * parse leaves the current rows, but an empty JSON array clears the list, because only a null
     * result is skipped.
     */
    void loadLink(){
        HttpRequest.instance().request(new ProgressDialog(ctx), new HttpListener() {
                    @Override
                    public int onHttpResponse(int requestCode, String result, Dialog dlg) {
                        dlg.dismiss();
                        // strip the server's marker before parsing the JSON
                        result = result.replace("<<c>>", "").trim();

                        Gson gson = new Gson();
                        JsonReader reader = new JsonReader(new StringReader(result));
                        reader.setLenient(true);
                        List<cctv>lsResult=null;
                        try {
                            // The TypeToken keeps the generic type List<cctv> at runtime, so Gson
                            // builds cctv elements instead of untyped maps.
                            lsResult=gson.fromJson(reader, new TypeToken<List<cctv>>(){}.getType());
                        } catch (JsonParseException e) {
                            // not a list: keep the rows shown
                        }

                        if(lsResult!=null){
                            lsCCTV.clear();
                            lsCCTV.addAll(lsResult);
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
                , "http://service.example/gettvbyuser.php"
                , "uid="+ function.getPreverence(ctx,"uid")
                , 0);
    }

    /**
     * Shows the link editor in one of two modes. With a cctv it fills the fields and offers Update
     * and Delete. With null it is an empty add form. Update, Delete and Cancel dismiss the dialog,
     * while Watch leaves it open so the user can try a link and then keep editing it.
     */
    public static void createDialogLink(final Activity context,final cctv cctv, final linkDilogListener listener) {
        View dialogLayout = context.getLayoutInflater().inflate(R.layout.dialog_link, null);
        final Dialog dialog = new Dialog(context);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        final TextView tname=dialogLayout.findViewById(R.id.tname);
        final TextView tlink=dialogLayout.findViewById(R.id.tlink);

        Button bcancel = dialogLayout.findViewById(R.id.bcancel);
        Button bupdate = dialogLayout.findViewById(R.id.bupdate);
        Button bdelete = dialogLayout.findViewById(R.id.bdelete);
        Button bwatch = dialogLayout.findViewById(R.id.bwatch);

        if(cctv!=null){
            tname.setText(cctv.getName());
            tlink.setText(cctv.getUrl());

            // In edit mode Cancel reads "X" and Submit reads "Update", and the delete button is
            // made visible.
            bcancel.setText("X");
            bupdate.setText("Update");
            bdelete.setVisibility(View.VISIBLE);
        }
        else {
            bcancel.setText("Cancel");
            bupdate.setText("Submit");
            bdelete.setVisibility(View.GONE);
        }

        bcancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        bdelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The delete button is visible only in edit mode, so cctv is not null when this
                // runs.
                listener.onDelete(cctv.getTvid());
                dialog.dismiss();
            }
        });

        bupdate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // In add mode the tvid stays empty because no row exists yet.
                String tvid="";
                if(cctv!=null)tvid=cctv.getTvid();
                listener.onSubmited(tname.getText().toString(),tlink.getText().toString(),tvid);
                dialog.dismiss();
            }
        });

        bwatch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                listener.onWatch(tname.getText().toString(),tlink.getText().toString());
            }
        });

        dialog.setContentView(dialogLayout);
        dialog.show();
    }

    /**
     * Returned by the login dialog, either with the typed credentials or with a request to open
     * registration instead.
     */
    public interface loginDilogListener{
        public void onLoginChoice(String username,String password);
        public void onRegisterChoice();
    }

    /**
     * Called by the register dialog only after both password fields match.
     */
    public interface registerDilogListener{
        public void onRegisterChoice(String username,String password);
    }

    /**
     * Called by the link dialog: onSubmited for add or update (the tvid is empty when adding),
     * onDelete with the row's tvid, and onWatch with the current field text.
     */
    public interface linkDilogListener{
        public void onSubmited(String name,String link,String tvid);
        public void onDelete(String tvid);
        public void onWatch(String name,String link);
    }

    /**
     * Renders each cctv as a row with its image and name. It keeps its own reference to the same
     * list given to ArrayAdapter, so rows read through items always match the adapter's count.
     */
    public static class CCTVAdapter extends ArrayAdapter<cctv> {

        private List<cctv> items;
        int layout;
        Context ctx;

        public CCTVAdapter(Context context, int layout, List<cctv> items) {
            super(context, layout, items);
            this.items = items;
            this.layout=layout;
            this.ctx=context;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // A new row is inflated only when the list has no recycled view to reuse; otherwise
            // the old row's views are refilled.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(layout, null);
            }

            cctv p = items.get(position);

            if (p != null) {
                ImageView iicon=v.findViewById(R.id.menuicon);
                TextView tname=v.findViewById(R.id.tmenu);
                tname.setTextColor(Color.BLACK);

                // Glide loads the image URL asynchronously, showing the app icon until it arrives;
                // because rows are recycled, each call rebinds the ImageView to this row's image.
                Glide.with(ctx).load(p.getImg()).placeholder(R.drawable.icon).into(iicon);

                if (tname != null) {
                    tname.setText(p.getName());
                }
            }

            return v;
        }

    }
}
