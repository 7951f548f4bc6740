/*
 * Shows a filter panel for three material switches plus text summaries of the selected speakers,
 * topics and session types. All filter state lives in static fields of Costanti, which this
 * fragment reads and writes directly. Tapping a summary row adds a detail fragment on top and
 * records it in Costanti.myFragList. When that detail calls back, the latest recorded fragment is
 * removed and the summaries are rebuilt. Apply writes the material choice, marks the filter active
 * and calls the apply listener; reset clears every selection and calls the close listener instead.
 */
package com.brivenor.eso;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brivenor.eso.obj.Keywords;
import com.brivenor.eso.obj.SessionType;
import com.brivenor.eso.obj.Speaker;

public class FragmentFilter extends Fragment implements FragmentFilterDetails.OnApplyFilterDetailsListner, FragmentFilterDetailsSpk.OnApplyFilterDetailsListner {

    private static String TAG = "FRAGMENT_FILTER";
    /**
     * The three material switches; their checked states are turned into one string in applyFilter
     * and read back from that string in onViewCreated.
     */
    private Switch swAllMaterials, swVideo, swSlideOnly;
    /**
     * Header icons belong to the activity layout, not to this fragment's view, so onViewCreated
     * looks them up from the window's decor view.
     */
    private ImageView imgHeaderClose, imgHeaderFilter, imgCloseSearch, imgMenu;
    private TextView filterAdvPeopleDett, filterAdvTypeDett, tvFilterAdvTopicDett;
    private LinearLayout lFilterPeople, lFilterTopic, lFilterType;
    private RelativeLayout rContentAdvFilterApply, rContentAdvFilterReset;
    /**
     * Both listeners are invoked without a null check, so the host must set them before the user
     * can tap apply, reset or the header close icon.
     */
    private OnFilterApplyClickListner onFilterApplyClickListner;
    private OnFilterCloseClickListner onFilterCloseClickListner;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_filter, container, false);
        return v;
    }

    @Override
    public void onViewCreated(final View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // The header lives outside this fragment's inflated view, so v.findViewById would not find
        // these ids.
        View rootView = getActivity().getWindow().getDecorView().getRootView();
        imgHeaderFilter = rootView.findViewById(R.id.imgHeaderFilter);
        imgCloseSearch = rootView.findViewById(R.id.imgCloseSearch);
        imgMenu = rootView.findViewById(R.id.imgMenu);
        imgHeaderClose = rootView.findViewById(R.id.imgHeaderClose);
        rContentAdvFilterApply = v.findViewById(R.id.rContentAdvFilterApply);
        rContentAdvFilterReset = v.findViewById(R.id.rContentAdvFilterReset);

        swAllMaterials = v.findViewById(R.id.swAllMaterials);
        swVideo = v.findViewById(R.id.swVideo);
        swSlideOnly = v.findViewById(R.id.swSlideOnly);

        lFilterPeople = v.findViewById(R.id.lFilterPeople);
        lFilterTopic = v.findViewById(R.id.lFilterTopic);
        lFilterType = v.findViewById(R.id.lFilterType);
        tvFilterAdvTopicDett = v.findViewById(R.id.tvFilterAdvTopicDett);
        filterAdvTypeDett = v.findViewById(R.id.filterAdvTypeDett);
        filterAdvPeopleDett = v.findViewById(R.id.filterAdvPeopleDett);
        // While the panel is open the header shows only the close icon; closeFilter later restores
        // the filter icon.
        imgHeaderClose.setVisibility(View.VISIBLE);
        imgHeaderFilter.setVisibility(View.GONE);
        imgCloseSearch.setVisibility(View.GONE);
        Costanti.hideKeyboard(getActivity());

        //aggiornamento dettaglio filtri
        updateFilterTopic();
        // Summaries are filled from the shared lists before any listener is attached, so they
        // reflect selections made earlier in the session.
        updateFilterType();
        updateFilterSpeaker();
        imgHeaderClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d(TAG, "imgHeaderFilter.setOnClickListener");
                onFilterCloseClickListner.onFilterCloseClickListner();
            }
        });
        rContentAdvFilterApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyFilter();
            }
        });

        rContentAdvFilterReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetFilter();
            }
        });

        lFilterPeople.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToFilterDetails("SPEAKERS");
            }
        });
        lFilterTopic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToFilterDetails("TOPIC");
            }
        });
        lFilterType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToFilterDetails("SESSION_TYPE");
            }
        });

        //attribuzione stato ai filtri switch materials
        if(!TextUtils.isEmpty(Costanti.TYPE_MATERIAL)){
            // Restores the switches from the stored string: "video,slides" checks both video and
            // slides, while any unrecognised value falls back to "all". The all switch is disabled
            // whenever it is checked, so it cannot be turned off directly, only by checking video
            // or slides.
            if(Costanti.TYPE_MATERIAL.equals("all")){
                swAllMaterials.setChecked(true);
                swAllMaterials.setEnabled(false);
            }
            else if(Costanti.TYPE_MATERIAL.equals("video")){
                swVideo.setChecked(true);
            }
            else if(Costanti.TYPE_MATERIAL.equals("slides")){
                swSlideOnly.setChecked(true);
            }
            else if(Costanti.TYPE_MATERIAL.equals("video,slides")){
                swVideo.setChecked(true);
                swSlideOnly.setChecked(true);
            }
            else {
                swAllMaterials.setChecked(true);
                swAllMaterials.setEnabled(false);
            }
        }
        else {
            // With no stored value, "all" is both shown and written back, so an apply without
            // touching the switches still yields "all".
            swAllMaterials.setChecked(true);
            swAllMaterials.setEnabled(false);
            Costanti.TYPE_MATERIAL = "all";
        }


        // These listeners are attached only after the switches are restored above, so the
        // setChecked calls during restore do not trigger them.
        swAllMaterials.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               // Checking all clears the other two and locks itself. Unchecking video or slides
               // has no handler, so a user can end with no switch checked, in which case
               // applyFilter leaves TYPE_MATERIAL empty.
               if(isChecked){
                   swVideo.setChecked(false);
                   swSlideOnly.setChecked(false);
                   swAllMaterials.setEnabled(false);
               }
            }
        });

        swVideo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking video unchecks all and re-enables it so the user can return to "all"
                // later; the slides listener below does the same.
                if(isChecked){
                    swAllMaterials.setChecked(false);
                    swAllMaterials.setEnabled(true);
                }
            }
        });

        swSlideOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    swAllMaterials.setChecked(false);
                    swAllMaterials.setEnabled(true);
                }
            }
        });

    }

    /**
     * Clears the selection flag on every entry of the three shared lists, skipping null entries,
     * clears TYPE_MATERIAL and marks the filter as inactive.
     */
    private void resetFilter() {
        Log.d(TAG, "resetFilter");

        if(Costanti.L_SESSION_TYPE != null && Costanti.L_SESSION_TYPE.size()>0){
            for(SessionType sessionType : Costanti.L_SESSION_TYPE){
                if(sessionType!= null){
                    sessionType.setSelected(false);
                }
            }
        }
        if(Costanti.L_KEYWORDS != null && Costanti.L_KEYWORDS.size()>0){
            for(Keywords keywords : Costanti.L_KEYWORDS){
                if(keywords != null) {
                    keywords.setSelected(false);
                }
            }
        }
        if(Costanti.L_FILTER_SPEAKER != null && Costanti.L_FILTER_SPEAKER.size()>0){
            for(Speaker speaker : Costanti.L_FILTER_SPEAKER){
                if(speaker != null) {
                    speaker.setSelected(false);
                }
            }
        }
        // An empty material string makes the next onViewCreated show "all" again. Reset ends
        // through the close listener and never calls the apply listener.
        Costanti.TYPE_MATERIAL = "";
        Costanti.IS_FILTER_ACTIVE = false;
        onFilterCloseClickListner.onFilterCloseClickListner();
    }


    /**
     * TOPIC and SESSION_TYPE share FragmentFilterDetails, told which list to show by the
     * "filterType" argument; SPEAKERS uses FragmentFilterDetailsSpk with no arguments. Any other
     * value only hides the header filter icon. The detail is added, not replaced, into
     * frameFilterDetails so this panel stays underneath. It is also pushed onto myFragList so
     * closeFilter can remove the most recently opened one.
     */
    private void goToFilterDetails(String value) {
        Log.d(TAG, "goToFilterDetails");
        imgHeaderFilter.setVisibility(View.GONE);

        if (value.equals("TOPIC") || value.equals("SESSION_TYPE")) {

            Bundle bundle = new Bundle();
            bundle.putString("filterType",value);
            FragmentFilterDetails fragmentFilterDetails = new FragmentFilterDetails();
            // Registers this fragment as the callback so onApplyFilterDetailsListner runs when the
            // detail is confirmed.
            fragmentFilterDetails.setOnApplyFilterDetailsListner(this);
            fragmentFilterDetails.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            Costanti.myFragList.add(fragmentFilterDetails);
            fragmentTransaction.add(R.id.frameFilterDetails, fragmentFilterDetails);
            fragmentTransaction.commit();
        } else if (value.equals("SPEAKERS")) {
            FragmentFilterDetailsSpk fragmentFilterDetails = new FragmentFilterDetailsSpk();
            fragmentFilterDetails.setOnApplyFilterDetailsListner(this);
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            Costanti.myFragList.add(fragmentFilterDetails);
            fragmentTransaction.add(R.id.frameFilterDetails, fragmentFilterDetails);
            fragmentTransaction.commit();
        }

    }

    /**
     * Joins the surnames of the selected speakers with ", ", skipping null entries and empty
     * surnames. The separator is added only once value is non-empty, so selecting X and Y gives
     * "X, Y", and selecting nothing gives empty text.
     */
    private void updateFilterSpeaker() {
        String value = "";

        //FILTRO SPEAKER
        if (Costanti.L_FILTER_SPEAKER != null && Costanti.L_FILTER_SPEAKER.size() > 0) {
            for (Speaker speaker : Costanti.L_FILTER_SPEAKER) {
                if (speaker != null && !TextUtils.isEmpty(speaker.getSurname()) && speaker.isSelected()) {
                    if (!TextUtils.isEmpty(value)) {
                        value += ", " + speaker.getSurname();
                    } else {
                        value += speaker.getSurname();
                    }
                }
            }
        }
        filterAdvPeopleDett.setText(value);
    }

    /**
     * Same joining rule as updateFilterSpeaker, using each selected keyword's label.
     */
    private void updateFilterTopic() {
        String value = "";
        //topic
        if (Costanti.L_KEYWORDS != null && Costanti.L_KEYWORDS.size() > 0) {
            for (Keywords keywords : Costanti.L_KEYWORDS) {
                if (keywords != null && !TextUtils.isEmpty(keywords.getLabel()) && keywords.isSelected()) {
                    if (!TextUtils.isEmpty(value)) {
                        value += ", " + keywords.getLabel();
                    } else {
                        value += keywords.getLabel();
                    }
                }
            }
        }
        tvFilterAdvTopicDett.setText(value);

    }

    /**
     * Same joining rule as updateFilterSpeaker, using each selected session type's name.
     */
    private void updateFilterType() {
        String value = "";
        //TYPE
        if (Costanti.L_SESSION_TYPE != null && Costanti.L_SESSION_TYPE.size() > 0) {
            for (SessionType sessionType : Costanti.L_SESSION_TYPE) {
                if (sessionType != null && !TextUtils.isEmpty(sessionType.getName()) && sessionType.isSelected()) {
                    if (!TextUtils.isEmpty(value)) {
                        value += ", " + sessionType.getName();
                    } else {
                        value += sessionType.getName();
                    }
                }
            }
        }
        filterAdvTypeDett.setText(value);

    }

    /**
     * Builds TYPE_MATERIAL from the switches with three separate ifs, not else-if. All alone gives
     * "all"; video alone gives "video"; slides alone gives "slides". Video plus slides first sets
     * "video" and then appends ",slides" to make "video,slides". No switch checked leaves "".
     * These are the same strings onViewCreated maps back to switch states.
     */
    private void applyFilter() {
        boolean allMat = swAllMaterials.isChecked();
        boolean videoMat = swVideo.isChecked();
        boolean slideMat = swSlideOnly.isChecked();
        Costanti.TYPE_MATERIAL = "";

        if(allMat){
            Costanti.TYPE_MATERIAL = "all";
        } if(videoMat){
            Costanti.TYPE_MATERIAL = "video";
        } if(slideMat){
            if(!TextUtils.isEmpty(Costanti.TYPE_MATERIAL)){
                Costanti.TYPE_MATERIAL += ",slides";
            }
            else{
                Costanti.TYPE_MATERIAL = "slides";
            }
        }

        //solo per informazione controllo la selezione
        if (Costanti.L_SESSION_TYPE != null && Costanti.L_SESSION_TYPE.size() > 0) {
            for (SessionType sessionType : Costanti.L_SESSION_TYPE) {
                if (sessionType.isSelected()) {
                    Log.d(TAG, "Apply session type: " + sessionType.getName());
                }
            }
        }
        if (Costanti.L_KEYWORDS != null && Costanti.L_KEYWORDS.size() > 0) {
            for (Keywords keywords : Costanti.L_KEYWORDS) {
                if (keywords.isSelected()) {
                    Log.d(TAG, "Apply keywords: " + keywords.getLabel());
                }
            }
        }
        // The flag is set before the apply listener runs, so it is already true when the listener
        // executes.
        Costanti.IS_FILTER_ACTIVE = true;
        //eseguo filtro
        onFilterApplyClickListner.onFilterApplyClickListner();
    }

    /**
     * Restores the header to its closed-panel look, with the filter icon now drawn as the red
     * close icon. It then removes only the last fragment recorded in myFragList, dropping it from
     * the list first. An empty list changes the header only. Any exception from the removal
     * transaction is printed and swallowed.
     */
    private void closeFilter() {
        Log.d(TAG, "closeFilter");
        imgMenu.setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.imgHeaderLeftBack).setVisibility(View.GONE);
        imgHeaderFilter.setVisibility(View.VISIBLE);
        imgHeaderFilter.setImageDrawable(getResources().getDrawable(R.drawable.ic_close_red, null));
        if (Costanti.myFragList != null && Costanti.myFragList.size() > 0) {
            Fragment myFragment = Costanti.myFragList.get(Costanti.myFragList.size() - 1);
            if (myFragment != null) {
                Costanti.myFragList.remove(myFragment);

                if (getActivity().getSupportFragmentManager() != null) {
                    try {
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.remove(myFragment);
                        transaction.commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }


    }


    /**
     * Called by either detail fragment when its selection is confirmed. It closes the topmost
     * detail, then rebuilds all three summaries from the shared lists, which the detail screen has
     * updated in place.
     */
    @Override
    public void onApplyFilterDetailsListner() {
        Log.d(TAG, "onApplyFilterDetailsListner");
        closeFilter();

        //solo per informazione controllo la selezione
        if (Costanti.L_SESSION_TYPE != null && Costanti.L_SESSION_TYPE.size() > 0) {
            for (SessionType sessionType : Costanti.L_SESSION_TYPE) {
                if (sessionType.isSelected()) {
                    Log.d(TAG, "Update session type: " + sessionType.getName());
                }
            }
        }
        if (Costanti.L_KEYWORDS != null && Costanti.L_KEYWORDS.size() > 0) {
            for (Keywords keywords : Costanti.L_KEYWORDS) {
                if (keywords.isSelected()) {
                    Log.d(TAG, "Update keywords: " + keywords.getLabel());
                }
            }
        }
        if (Costanti.L_FILTER_SPEAKER != null && Costanti.L_FILTER_SPEAKER.size() > 0) {
            for (Speaker speaker : Costanti.L_FILTER_SPEAKER) {
                if (speaker.isSelected()) {
                    Log.d(TAG, "Update speaker: " + speaker.getName() + " " + speaker.getSurname());
                }
            }
        }
        updateFilterTopic();
        updateFilterType();
        updateFilterSpeaker();
    }

    /**
     * Sets the callback run by applyFilter after TYPE_MATERIAL and IS_FILTER_ACTIVE are written.
     */
    public void setOnFilterApplyClickListner(OnFilterApplyClickListner onFilterApplyClickListner) {
        this.onFilterApplyClickListner = onFilterApplyClickListner;
    }

    /**
     * Implemented by the host to run the filter once the shared Costanti state has been updated.
     */
    public interface OnFilterApplyClickListner {
        void onFilterApplyClickListner();
    }

    /**
     * Sets the callback run by the header close icon and at the end of resetFilter.
     */
    public void setOnFilterCloseClickListner(OnFilterCloseClickListner onFilterCloseClickListner) {
        this.onFilterCloseClickListner = onFilterCloseClickListner;
    }

    /**
     * Implemented by the host to dismiss this panel; it is reached both by closing and by
     * resetting.
     */
    public interface OnFilterCloseClickListner {
        void onFilterCloseClickListner();
    }
}
