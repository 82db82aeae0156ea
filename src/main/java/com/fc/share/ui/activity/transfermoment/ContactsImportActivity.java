/*
 * Parses the first file of every entry in AppConfig.contactImportList as vCards into name, phone
 * and email triples, and lists them with a count. One tap inserts each triple into the phone's
 * contacts as a separate batch, then shows how many were stored. Parsing runs once in initContent,
 * and the import reads the same list.
 */
package com.fc.share.ui.activity.transfermoment;

import android.content.ContentProviderOperation;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppConfig;
import com.fc.share.data.model.ModelCategoryItem;
import com.fc.share.ui.view.ActionHandler;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityNavigator;
import com.fc.share.util.Logger;
import com.feiniaokc.fc.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 把收到的 vCard(AppConfig.contactImportList)导入手机的联系人
 */
public class ContactsImportActivity extends BaseActivity implements ActionHandler {

    //每个联系人: {名字, 电话, 邮箱}
    private final List<String[]> contacts = new ArrayList<>();
    /**
     * Shows the number of cards found at first, and the number imported after the tap.
     */
    private TextView countText;

    @Override
    protected void initContent() {
        setContentView(R.layout.aty_contacts_import);
        ((ViewTitle) findViewById(R.id.viewTitle)).initTitleRes(this, R.string.contacts_import_title);
        countText = (TextView) findViewById(R.id.contactsCount);
        // Every file is parsed before the list is built, so contacts holds the cards of all files
        // in order.
        for (Object item : AppConfig.contactImportList) {
            readVCards(((ModelCategoryItem) item).fileList.get(0).getSavePath());
        }
        List<String> names = new ArrayList<>();
        for (String[] contact : contacts) {
            names.add(contact[0] + (contact[1] == null ? "" : "  " + contact[1]));
        }
        countText.setText(getString(R.string.contacts_found, contacts.size()));
        ((ListView) findViewById(R.id.contactsList)).setAdapter(
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        final Button importButton = (Button) findViewById(R.id.contactsImport);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled first, so a second tap cannot insert the same contacts
                // again.
                importButton.setEnabled(false);
                countText.setText(getString(R.string.contacts_imported, importContacts()));
            }
        });
    }

    //每张卡片取 FN(没有时用 N)、第一个 TEL 和 EMAIL
    private void readVCards(String path) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"))) {
            String[] card = null;
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                // The key is everything before the first colon, in upper case. For example
                // "TEL;TYPE=CELL:123" gives key "TEL;TYPE=CELL", value "123" and name "TEL". A
                // line with no colon becomes a key with an empty value.
                String key = colon < 0 ? line.toUpperCase(Locale.US) : line.substring(0, colon).toUpperCase(Locale.US);
                String value = colon < 0 ? "" : line.substring(colon + 1).trim();
                String name = key.split(";")[0];
                // BEGIN:VCARD starts a fresh card and drops any unfinished one. Lines outside a
                // card are ignored because card is null.
                if (key.equals("BEGIN") && value.equalsIgnoreCase("VCARD")) {
                    card = new String[3];
                } else if (card != null && key.equals("END")) {
                    // A card with neither a name nor a phone, such as one with only an email, is
                    // dropped.
                    if (card[0] != null || card[1] != null) {
                        contacts.add(card);
                    }
                    card = null;
                } else if (card != null && name.equals("FN")) {
                    // FN always wins: it overwrites a name taken from N, and a later FN overwrites
                    // an earlier one.
                    card[0] = value;
                } else if (card != null && name.equals("N") && card[0] == null) {
                    // Used only while no name is set. "Doe;John;;;" becomes "Doe John" after the
                    // semicolons are turned into spaces and the ends trimmed.
                    card[0] = value.replace(';', ' ').trim();
                } else if (card != null && name.equals("TEL") && card[1] == null) {
                    // Only the first TEL and the first EMAIL of a card are kept.
                    card[1] = value;
                } else if (card != null && name.equals("EMAIL") && card[2] == null) {
                    card[2] = value;
                }
            }
        } catch (Exception e) {
            // A read error stops this file only. Cards finished before the error stay in contacts.
            Logger.e("ContactsImport", path + " 读取失败");
        }
    }

    //逐个写入联系人，返回成功的个数
    private int importContacts() {
        int count = 0;
        for (String[] contact : contacts) {
            // One batch per contact, so a failure skips only that contact.
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            // The raw contact is inserted with no account type or name set.
            ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                    .withValue(RawContacts.ACCOUNT_TYPE, null)
                    .withValue(RawContacts.ACCOUNT_NAME, null).build());
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, contact[0]).build());
            if (contact[1] != null) {
                ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                        .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                        .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                        .withValue(Phone.NUMBER, contact[1])
                        .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
            }
            if (contact[2] != null) {
                ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                        .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                        .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                        .withValue(Email.DATA, contact[2]).build());
            }
            try {
                getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                // Only batches that applied without throwing are counted.
                count++;
            } catch (Exception e) {
                Logger.e("ContactsImport", contact[0] + " 导入失败");
            }
        }
        return count;
    }

    @Override
    public void onBack() {
        ActivityNavigator.finishActivity(this);
    }
}
