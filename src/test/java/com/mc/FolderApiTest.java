/*
 * Tests folder creation, renaming, datasource binding and deletion, the connectable-datasource
 * query and the code template endpoints. Datasources are inserted directly into the metadata table
 * through JdbcTemplate, bypassing registration and connection checks, with only the columns the
 * folder and permission code read. folder picks a folder out of a returned tree by id, so
 * assertions can address specific folders regardless of list order.
 */
package com.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.List;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

class FolderApiTest extends BaseTest {

    @Autowired
    private JdbcTemplate jdbc;

    private void datasource(String dsName) {
        // Only name, type, address and driver class are set; no credentials or database are
        // stored.
        jdbc.update("INSERT INTO datasource (ds_name, type, ip, port, select_class) VALUES (?, 'postgresql', 'localhost', '5432', 'org.postgresql.Driver')", dsName);
    }

    private JSONObject folder(JSONArray tree, String folderId) {
        // Gives null when no folder has that id, which the delete check in bindTreeAndDelete
        // relies on.
        return tree.stream().map(JSONObject.class::cast).filter(f -> folderId.equals(f.getString("folderId"))).findFirst().orElse(null);
    }

    @Test
    void addEditList() throws Exception {
        Cookie admin = admin();
        // The name carries surrounding spaces, yet adding plain "f1" below counts as a duplicate,
        // so names are compared after trimming.
        String id = call(admin, "/folder/addFolder", JSONObject.of("folderName", " f1 ")).getString("data");
        // A name of spaces only is rejected with code 1002.
        assertEquals(1002, call(admin, "/folder/addFolder", JSONObject.of("folderName", " ")).getIntValue("code"));
        assertEquals("Folder error: Duplicated folder name", call(admin, "/folder/addFolder", JSONObject.of("folderName", "f1")).getString("msg"));
        // A missing folderId gives code 1002, while an unknown id gives the "Folder not exist"
        // message.
        assertEquals(1002, call(admin, "/folder/editFolder", JSONObject.of("folderName", "f2")).getIntValue("code"));
        assertEquals("Folder error: Folder not exist", call(admin, "/folder/editFolder", JSONObject.of("folderId", "none", "folderName", "f2")).getString("msg"));
        assertEquals(200, call(admin, "/folder/editFolder", JSONObject.of("folderId", id, "folderName", "f1b")).getIntValue("code"));
        JSONObject listed = folder(call(admin, "/folder/getFolderList", new JSONObject()).getJSONArray("data"), id);
        assertEquals("f1b", listed.getString("folderName"));
    }

    @Test
    void bindTreeAndDelete() throws Exception {
        Cookie admin = admin();
        // A second user lets the test show that bindings are kept per user.
        Cookie other = user("hank", "normal_user");
        datasource("fds1");
        datasource("fds2");
        String a = call(admin, "/folder/addFolder", JSONObject.of("folderName", "fa")).getString("data");
        String b = call(admin, "/folder/addFolder", JSONObject.of("folderName", "fb")).getString("data");
        // Binds fds1 and fds2 to folder a for admin.
        call(admin, "/folder/bindFolderDataSource", JSONObject.of("folderId", a, "dsNames",
                List.of(JSONObject.of("folderId", a, "dsName", "fds1"), JSONObject.of("folderId", a, "dsName", "fds2"))));
        // a datasource lives in one folder per user: binding it again moves it
        call(admin, "/folder/bindFolderDataSource", JSONObject.of("folderId", b, "dsNames", List.of(JSONObject.of("folderId", b, "dsName", "fds2"))));
        // The other user binds fds1 to folder b, which must not move admin's fds1 out of folder a.
        call(other, "/folder/bindFolderDataSource", JSONObject.of("folderId", b, "dsNames", List.of(JSONObject.of("folderId", b, "dsName", "fds1"))));
        // Binding into a folder id that does not exist fails with the generic "Internal error"
        // message.
        assertEquals("Internal error", call(admin, "/folder/bindFolderDataSource", JSONObject.of("folderId", "none",
                "dsNames", List.of(JSONObject.of("folderId", "none", "dsName", "fds1")))).getString("msg"));

        // Admin's tree must show a holding only fds1, since fds2 moved, and b holding only fds2.
        JSONArray tree = call(admin, "/folder/getFolderDsList", new JSONObject()).getJSONArray("data");
        assertEquals("fds1", folder(tree, a).getJSONArray("dsNames").getJSONObject(0).getString("dsName"));
        assertEquals(1, folder(tree, a).getJSONArray("dsNames").size());
        assertEquals("fds2", folder(tree, b).getJSONArray("dsNames").getJSONObject(0).getString("dsName"));
        assertEquals(1, folder(tree, b).getJSONArray("dsNames").size());

        // Delete without a folderId gives code 1002.
        assertEquals(1002, call(admin, "/folder/delete", new JSONObject()).getIntValue("code"));
        assertEquals(200, call(admin, "/folder/delete", JSONObject.of("folderId", b)).getIntValue("code"));
        // Deleting b removes it from the other user's tree too, and every reference row for b, the
        // other user's included, is gone, while a keeps its one row.
        assertEquals(null, folder(call(other, "/folder/getFolderDsList", new JSONObject()).getJSONArray("data"), b));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM folder_datasource_user_ref WHERE folder_id = ?", Integer.class, b));
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM folder_datasource_user_ref WHERE folder_id = ?", Integer.class, a));
    }

    @Test
    void connectableDatasources() throws Exception {
        Cookie admin = admin();
        // An admin_user gets cds1 by a direct grant and cds2 through a group with permissionType
        // 1; cds3 is granted to nobody.
        Cookie manager = user("ivy", "admin_user");
        Integer ivy = idOf("ivy");
        datasource("cds1");
        datasource("cds2");
        datasource("cds3");
        call(admin, "/permissionManage/savePermissionDatasourceInformation", JSONObject.of("userId", ivy, "dsNameList", List.of("cds1")));
        String group = call(admin, "/permissionManage/saveBaseInfo", JSONObject.of("groupName", "cg")).getJSONObject("data").getString("groupId");
        call(admin, "/permissionManage/savePermissionUsers", JSONObject.of("groupId", group, "userIds", List.of(ivy)));
        call(admin, "/permissionManage/saveDsName", JSONObject.of("groupId", group,
                "dsNames", List.of(JSONObject.of("dsName", "cds2", "permissionType", 1))));

        // Admin sees every source, cds3 included, each given as name and db type; the admin_user
        // sees exactly cds1 and cds2, in that order.
        JSONArray all = call(admin, "/searchfilter/connectDsNameQuery", null).getJSONArray("data");
        assertTrue(all.contains(JSONObject.of("dsName", "cds3", "dbType", "postgresql")));
        JSONArray granted = call(manager, "/searchfilter/connectDsNameQuery", null).getJSONArray("data");
        assertEquals(List.of("cds1", "cds2"), granted.stream().map(d -> ((JSONObject) d).getString("dsName")).toList());
    }

    @Test
    void codeTemplates() throws Exception {
        Cookie admin = admin();
        // Add returns the new template's integer id; a template without a name is refused with the
        // message checked next.
        Integer id = call(admin, "/codeTemplate/add", JSONObject.of("name", "tpl1", "content", "select 1")).getInteger("data");
        assertEquals("Template name can not be empty", call(admin, "/codeTemplate/add", JSONObject.of("content", "x")).getString("msg"));
        // Update changes only the content, and the list filters by name under the "param" key.
        assertEquals(200, call(admin, "/codeTemplate/update", JSONObject.of("id", id, "content", "select 2")).getIntValue("code"));
        JSONArray list = call(admin, "/codeTemplate/list", JSONObject.of("param", JSONObject.of("name", "tpl1"))).getJSONArray("data");
        assertEquals("select 2", list.getJSONObject(0).getString("content"));
        assertEquals("tpl1", list.getJSONObject(0).getString("name"));
        // An unknown id, and deleting the same template twice, both give "Template not exist".
        assertEquals("Template not exist", call(admin, "/codeTemplate/update", JSONObject.of("id", -1, "name", "x")).getString("msg"));
        assertEquals(200, call(admin, "/codeTemplate/delete", JSONObject.of("id", id)).getIntValue("code"));
        assertEquals("Template not exist", call(admin, "/codeTemplate/delete", JSONObject.of("id", id)).getString("msg"));
    }
}
