/*
 * Snapshot of one page of query results: the media, the page tokens and ids seen so far, and the
 * scroll position needed to return to that spot.
 */
package mitetec.botubes.Media;

import java.util.ArrayList;
import java.util.List;

public class QueryPage {
    public List<Media> mediaList = new ArrayList<>();
    public String pageToken;

    public List<String> pageTokenSet = new ArrayList<>();
    public List<String> mediaIdSet = new ArrayList<>();
    public int scrollIndex;
    public int scrollTop;

    /**
     * All three lists are copied into this object's own ArrayLists, so later changes to the passed
     * lists do not alter the snapshot.
     */
    public QueryPage(List<Media> fullList, String pageToken, List<String> tokenSet, List<String> idSet, int index, int scroll){
        mediaList.addAll(fullList);
        this.pageToken = pageToken;

        pageTokenSet.addAll(tokenSet);
        mediaIdSet.addAll(idSet);

        scrollIndex = index;
        scrollTop = scroll;
    }
}
