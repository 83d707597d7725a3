// Stands in for Realm's io.realm.RealmResults (see Realm.java in this folder): the objects that a
// query found, at the time it ran.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {

    private final Realm realm;
    private final List<E> objects;

    RealmResults(Realm realm, List<E> objects) {
        this.realm = realm;
        this.objects = new ArrayList<>(objects);
    }

    @Override
    public E get(int location) {
        return objects.get(location);
    }

    @Override
    public int size() {
        return objects.size();
    }

    @SuppressWarnings("unchecked")
    public boolean deleteAllFromRealm() {
        if (objects.isEmpty()) {
            return false;
        }
        realm.remove((List<? extends RealmModel>) (List<?>) objects);
        objects.clear();
        return true;
    }
}
