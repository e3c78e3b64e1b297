/*
 * Fields are filled from the arguments in onCreate, onCreateView inflates the layout and tags the
 * PhotoView with id and file name, and onActivityCreated then asks the host to load the file into
 * that view. Only a PhotoDetailActivity host loads anything, so under any other activity the view
 * stays empty.
 */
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
 * Shows one photo. Its file name and photo id come from the fragment arguments.
 */
public class PhotoDetailFragment extends Fragment {

    public String filename;
    public String photoId;
    private PhotoView photoView;

    /**
     * The file name is stored under key "resId" and the photo id under "tagId"; onCreate reads
     * them back with the same keys.
     */
    public static PhotoDetailFragment newInstance(String filename, String photoId) {

        PhotoDetailFragment frag = new PhotoDetailFragment();
        Bundle args = new Bundle();
        args.putString("resId", filename);
        args.putString("tagId", photoId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so photoView is already set; filename may still be null if no
        // arguments were given.
        if (PhotoDetailActivity.class.isInstance(getActivity())) {
            PhotoDetailActivity activity = (PhotoDetailActivity) getActivity();
            activity.loadImage(filename, photoView);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, both stay null.
        filename = getArguments() != null ? getArguments().getString("resId") : null;
        photoId = getArguments() != null ? getArguments().getString("tagId") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photodetail, container, false);
        photoView = view.findViewById(R.id.extendedImageView_image);
        // The tag joins photo id and file name with a space. Missing arguments produce "null null".
        photoView.setTag(photoId + " " + filename);
        return view;
    }

}
