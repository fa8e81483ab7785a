/*
 * Plain data holders for a paged list of exam papers, with the paging counters at the top level
 * and one PaperInfo per record.
 */
package edu.zenveza.learningmachineandroidapp.test;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.List;

@Keep
public class PapersData {
    public int count;
    public int pageNo;
    public int pageSize;
    public String result;

    public List<PaperInfo> records;

    @Keep
    public static class PaperInfo implements Serializable {
        public String academic;
        public int academicYear;
        public String answerUrl;
        public String city;
        private String createTime;
        public int counter;
        public String county;
        public String examinationPaperType;
        public int grade;
        public long id;
        public String name;
        public String province;
        public String school;
        public int semester;
        public String subject;
        public String tag;
        public String thumbnailUrl;
        public String type;
        private String updateTime;
        public String url;
    }
}
