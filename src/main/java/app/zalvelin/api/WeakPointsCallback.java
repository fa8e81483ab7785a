/*
 * Receives a page of weak points, with the page count passed before the page index.
 */
package app.zalvelin.api;

import edu.zenveza.shared.zalvelin.WeaknessPointsBean;

import java.util.ArrayList;

public interface WeakPointsCallback {
    void onWeakPointsLoaded(ArrayList<WeaknessPointsBean> points, int pageCount, int pageIndex);
}
