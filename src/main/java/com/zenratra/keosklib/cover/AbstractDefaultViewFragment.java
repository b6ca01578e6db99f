/*
 * Base fragment that gives the overview interface harmless defaults: no cover list, position 0,
 * back presses not consumed, and an empty handler for undivided downloads. It holds the datasource
 * and the fragment type set by callers. On a data change it asks the datasource for a fresh cover
 * list and passes it to onCoverflowDownload.
 */
package com.zenratra.keosklib.cover;

import androidx.fragment.app.Fragment;

import com.zenratra.keosklib.cover.interfaces.MagazineOverviewDatasource;
import com.zenratra.keosklib.cover.interfaces.MagazineOverviewInterface;

public abstract class AbstractDefaultViewFragment extends Fragment implements MagazineOverviewInterface {

    protected MagazineOverviewDatasource mMagazineOverviewDatasource;
    protected TypeOfFragment mTypeOfFragment = TypeOfFragment.DEFAULT;

    @Override
    public CoverItemList requestCoverItems() {
        return null;
    }

    @Override
    public void setDataSource(MagazineOverviewDatasource datasource) {
        mMagazineOverviewDatasource = datasource;
    }

    @Override
    public void dataSetChanged(TypeOfFragment typeOfFragment) {

        // Changes for the DEFAULT type are ignored, and nothing happens until setDataSource has
        // supplied a datasource.
        if (typeOfFragment != TypeOfFragment.DEFAULT) {
            if (mMagazineOverviewDatasource != null) {
                CoverItemList newCoverItemList = mMagazineOverviewDatasource.createCoverItemList(typeOfFragment);
                onCoverflowDownload(newCoverItemList);
            }
        }
    }

    @Override
    public void setTypeOfFragment(TypeOfFragment typeOfFragment) {
        mTypeOfFragment = typeOfFragment;
    }

    @Override
    public int getSelectedPosition() {
        return 0;
    }

    @Override
    public void onUndevidedCoverflowDownload(CoverItemList coverItemList) {

    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    public enum TypeOfFragment {
        DEFAULT("default"),
        GROUP("group"),
        NONE("none");

        TypeOfFragment(String value) {
        }
    }
}
