import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;

public final class SearchWorker extends Thread implements CommandListener{
    
    public MobileCameo app;
    
    private String query;
    private HttpConnection connection;
    
    private Command backCommand;
    private Command selectCommand;
    private Command nextCommand;
    
    private int page;
    public volatile boolean running = true;
    public String hasAds = "";
    
    
    public SearchWorker(MobileCameo app_,String query_,int page_){
        app = app_;
        query = query_;
        
        page = page_;
        
        backCommand = new Command("Back",Command.BACK,0);
        selectCommand = new Command("Select Item",Command.ITEM, 1);
        nextCommand = new Command("Next Page>",Command.SCREEN,1);

  }    

    public final void collectGarbage(){
            System.gc();
    }
    
    private void stop(){
        System.gc();
        running = false;
    }
    
    public final void cancel(){
        
        try{
            if(connection!=null){
                connection.close();
            }
            stop();
        }catch(IOException e){
            stop();
        }
    }
    
    public final void run(){
        
        while(running){
            try{
                
                fetchResults();
            }catch(Exception e){
                
                try {
                    if(connection!=null){
                        connection.close();
                    }
                    
                    e.printStackTrace();
                    stop();
                } catch (IOException e1) {
                    stop();
                }
            }
            
            running = false;
        }
        
       
    }
    
    
    
    private void fetchResults()throws IOException{
        
        boolean hasNext = false; //used to determine whether next button should be displayed
        
        app.linkMap = new Hashtable();
        
        hasAds = "";
        
        InputStream is = null;
        HttpConnection c = null;
        OutputStream os = null;
        
        
        String encodedQuery = UrlEncoder.encode(query); //url-encode the query
        
        System.out.println("passed:"+encodedQuery);
        
        
        String mobile = "";
        
        try{
          mobile=System.getProperty("microedition.platform");
        }catch (Exception e){
          System.out.println("na");
        }
        
        if(mobile==null){
          mobile = "na";
        }
        
        mobile = UrlEncoder.encode(mobile);
        
         
            
        try{    
            String s = "s=n";
            
            ImageDownloadCheck idc = new ImageDownloadCheck(app);
            if(!ImageDownloadCheck.canOpenRecordStore()){
                idc.runChecks();
            }    
            
            if(idc.results!=null){
                //send the stored check results in the request body
                c = (HttpConnection) Connector.open(new StringBuffer().append("http://search.example:20006").append("/servlet/MobileCameoServ?").append("q="+encodedQuery).append("&p="+page).append("&mobile="+mobile).append("&cali="+1).toString(), Connector.READ_WRITE);
    
                String n,v; 
                
                for(Enumeration eKeys = idc.results.keys();eKeys.hasMoreElements();){
                   n = (String)eKeys.nextElement();
                   v = (String)idc.results.get(n);
                   
                   s+="&"+n+"="+UrlEncoder.encode(v);
                }    
                
            }else{ 
                c = (HttpConnection) Connector.open(new StringBuffer().append("http://search.example:20006").append("/servlet/MobileCameoServ?").append("q="+encodedQuery).append("&p="+page).append("&mobile="+mobile).toString(), Connector.READ_WRITE);
            }    
            
            connection = c; //so that cancel() can close it
            
            String contentType = "application/x-www-form-urlencoded";
            String requestMethod = HttpConnection.POST;


            c.setRequestMethod(requestMethod);
            
            c.setRequestProperty("Content-Type", contentType);
            c.setRequestProperty("Content-Length", s.length()+"");
            
            
            os = c.openOutputStream();
            os.write(s.getBytes());
            
            
            c.getResponseCode();
            
            is = c.openInputStream();

            
            
            c.getLength();
            
            String line = "";
            
            char ch;
            
            int linkCount = 0;   
            
            boolean gotFirstLine = false;
            int i;
            while ((i=is.read()) != -1)
            {
                ch = (char)i;
                
                is.available();
                
                if (ch == '\n'){
                  
                  if(gotFirstLine==false){
                      
                    gotFirstLine = true;
                    
                    //take first line: "<result count>:<query>"
                    String count = line.substring(0,line.indexOf(":"));
                    
                    if(Integer.parseInt(count)>page*10){
                        hasNext = true;
                    }
                    
                    String field = line.substring(line.indexOf(":")+1,line.length());
                    
                    String resultsTitle = count+" results for \""+field+"\"";
                    
                    app.resultList = new List(resultsTitle,List.IMPLICIT);
                    app.resultList.setFitPolicy(Choice.TEXT_WRAP_ON);
                    
                    //clear val
                    line="";
                    
                  }else{
                
                    String delim1 = ""+'\u0000';
                    String delim2 = ""+'\u0001';
                    String delim3 = ""+'\u0002';
                    
                    String url;
                    String utc;
                    String refresh;
                    String title;
                    
                    if(line.indexOf("iADVERTi")!=-1){
                        String text = line.substring(line.indexOf(delim1)+1, line.indexOf(delim2));
                        String link = line.substring(line.indexOf(delim2)+1,line.length());
                        app.resultList.append(text,null);
                        app.linkMap.put(""+linkCount,link);
                        hasAds = "yes";
                        linkCount++;
                        
                    }else{
                        
                        url = line.substring(0,line.indexOf(delim1));
                        
                        utc = line.substring(line.indexOf(delim1)+1,line.indexOf(delim2));
                       
                        refresh = line.substring(line.indexOf(delim2)+1,line.indexOf(delim3));
                        
                        title = line.substring(line.indexOf(delim3)+1,line.length());
                        
                        if(refresh.indexOf("m")==-1 && refresh.indexOf("?")==-1){ //if refresh has a value, parse as int
                          try{
                            Integer.parseInt(refresh);
                          }catch(Exception e){
                          
                          }
                        }
                        
                        app.resultList.append(title+"\n(UTC):"+utc+", Refresh:"+refresh,null);
                        app.linkMap.put(""+linkCount,refresh+"|"+url);
                        line = "";
                        
                        linkCount++;
                    }
                    
                  }
                        
                }else{
                    line+=""+ch;
                }
            }//done reading input stream..
            
            if(idc.results!=null){
                idc.results = null;
                ImageDownloadCheck.canWriteRecordStore();
            }    
            
            
          
        }catch (Exception e)
        {  
          e.printStackTrace();
          stop(); //failed: no list is shown
        }
        finally
        {
            try{
                is.close();
            }catch(Exception e){}
            
            try{
                os.close();
            }catch(Exception e){}
            
            try{
                c.close();
            }catch(Exception e){}    
            
      }        

      
            if(!running){
                return; //cancelled or failed: no list is shown
            }
            
            for(int i=0;i<app.resultList.size();i++){
                app.resultList.setFont(i, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            }
            
            
            app.resultList.addCommand(backCommand);
            if(hasNext==true){
                app.resultList.addCommand(nextCommand);
            }
            
            app.resultList.setSelectCommand(selectCommand);
            app.resultList.setCommandListener(this);
              
            Display.getDisplay(app).setCurrent(app.resultList);
            
            try {
                is.close();
            } catch (Exception e) {
            }
            stop(); //die
        
    }
    
    public final void commandAction(Command c, Displayable d){
        
        System.out.println("command:"+c.getCommandType()+":"+c.getLabel()+":"+c.toString()+":"+c.getClass());
        
        if (c == selectCommand){
            
            
            //display image for selected item
            String linkIndex = ""+app.resultList.getSelectedIndex();
            
            String link =  (String)app.linkMap.get(linkIndex);
            
            //if the select index is equal to the size-1, then it's an ad
            if(app.resultList.getSelectedIndex()==app.resultList.size()-1 && hasAds.length()>1){
                try {
                    
                    app.platformRequest(link);
                } catch (Exception e2) {
                    Alert a = new Alert("Error");
                    a.setString("Browser could not be loaded.");
                    Display.getDisplay(app).setCurrent(a);
                }
            }else{
                
                String delayInterval = link.substring(0,link.indexOf("|"));
                int di = 60; //default to 60
                try{
                    di = Integer.parseInt(delayInterval);
                }catch(Exception e){}    
                
                link = link.substring(link.indexOf("|")+1, link.length());
                
                System.out.println("FETCH:"+link);
                ImageFetcher fetcher = new ImageFetcher(this,link,di,app.resultList.getSelectedIndex());
                
                fetcher.start();
            }    
            
        }else if(c == backCommand){
            System.out.println("back");
            Display.getDisplay(app).setCurrent(app.searchForm);
            stop();
        }else if(c == nextCommand){
            
            Display.getDisplay(app).setCurrent(app.searchingForm);
            page++;
            
            System.out.println("next worker:"+query+",p:"+page);
            
            app.searchWorker = new SearchWorker(app,query, page);
            app.searchWorker.start();
            
            stop();
            
        }
        
    }
}
