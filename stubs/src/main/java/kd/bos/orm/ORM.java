/* Stand-in of the platform's ORM: counts over the data store. */
package kd.bos.orm;

import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public int count(String algoKey, String entity, QFilter[] filters) {
        return Query.objects(entity, filters, null).size();
    }
}
