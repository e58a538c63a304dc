package kd.scmc.conm.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** What the tests share: a fresh host on a data file of src/test/resources, and what a lookup offers. */
public final class TestData {
    private TestData() {
    }

    /** Resets the host and loads FOLDER/data.json into the store. */
    public static void load(String folder) {
        Host.reset();
        Store.get().loadData(JSON.parseObject(new Scanner(TestData.class.getResourceAsStream("/" + folder + "/data.json"), "UTF-8")
                .useDelimiter("\\A").next()));
    }

    /** The ids of the records of the entity that pass the filters. */
    public static List<Object> ids(String entity, List<QFilter> filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : Store.get().query(entity, filters.toArray(new QFilter[0]))) {
            ids.add(o.getPkValue());
        }
        return ids;
    }
}
