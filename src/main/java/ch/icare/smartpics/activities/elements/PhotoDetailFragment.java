package ch.icare.smartpics.activities.elements;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ch.icare.smartpics.R;
import ch.icare.smartpics.activities.PhotoDetailActivity;

import com.github.chrisbanes.photoview.PhotoView;

/**
 * Shows one photo. resId and tagId come from the fragment arguments.
 */
public class PhotoDetailFragment extends Fragment {

    public String resId;
    public String tagId;
    private PhotoView photoView;

    public static PhotoDetailFragment newInstance(String photoId, String tag) {

        PhotoDetailFragment frag = new PhotoDetailFragment();
        Bundle args = new Bundle();
        args.putString("resId", photoId);
        args.putString("tagId", tag);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (PhotoDetailActivity.class.isInstance(getActivity())) {
            PhotoDetailActivity activity = (PhotoDetailActivity) getActivity();
            // Image loading is left to PhotoDetailActivity. In any other host the view stays
            // empty.
            activity.loadImage(resId, photoView);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, both ids stay null.
        resId = getArguments() != null ? getArguments().getString("resId") : null;
        tagId = getArguments() != null ? getArguments().getString("tagId") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photodetail, container, false);
        photoView = view.findViewById(R.id.extendedImageView_image);
        // The tag joins tag and photo id with a space. Missing arguments produce "null null".
        photoView.setTag(tagId + " " + resId);
        return view;
    }

}
