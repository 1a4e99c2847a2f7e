/*
 * Sends mail through a Spring JavaMailSender, reading the sender address from mail.properties on
 * the classpath on every call. sendMail fills a message and helper that the caller already built,
 * putting defaults in for empty text, subject and attachment path, while sendMailOrigin creates
 * its own multipart UTF-8 message. Both set recipients, subject and a body as HTML or plain text,
 * attach a file when a path is given, and return false rather than throwing when loading
 * properties, building or sending fails with the caught exception types.
 */
package org.melvilia.core.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.io.FileSystemResource;
import org.springframework.mail.MailSendException;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.util.StringUtils;

public class MailUtils {

    private static final Logger logger = LogManager.getLogger(MailUtils.class);

    /**
     * 发送邮件(附件可选)
     */
    public static Boolean sendMail(JavaMailSender javaMailSender, MimeMessage mimeMessage,
            MimeMessageHelper mimeMessageHelper, String text, String subject, String location,
            String[] emailAddress, Boolean type) {
        // mimeMessageHelper must wrap mimeMessage, because the helper is what gets filled but
        // mimeMessage is what is sent; it must also be in multipart mode for an attachment to be
        // added.
        if (StringUtils.isEmpty(text)) {
            text = "Default Content";
        }
        if (StringUtils.isEmpty(subject)) {
            subject = "Beancon自动发送邮件";
        }
        if (StringUtils.isEmpty(location)) {
            location = "";
        }
        // An empty recipient list is only logged; the method still goes on to build and send the
        // message.
        if (emailAddress.length == 0) {
            logger.error("MailUtils error: 收件人列表emailAddress为空");
        }
        Properties props = new Properties();

        try {
            // The properties file is reopened on each call and closed by try-with-resources once
            // loaded.
            try (InputStream in = MailUtils.class.getResourceAsStream("/mail.properties")) {
                props.load(in);
            }
            String from = props.get("mail.smtp.from") + "";
            mimeMessageHelper.setFrom(from);
            mimeMessageHelper.setTo(emailAddress);
            mimeMessageHelper.setSubject(subject);

            // 此处，html + text (html可以是text)
            if (type) {
                mimeMessageHelper.setText(text, true);
            } else {
                mimeMessageHelper.setText(text, false);
            }

            // 上传文件location
            if (!"".equals(location.trim())) {
                // The attachment is named after the last path segment, so /tmp/report.xlsx is
                // attached as report.xlsx.
                String fileName = StringUtils.getFilename(location);
                File file = new File(location);
                FileSystemResource resource = new FileSystemResource(file);
                mimeMessageHelper.addAttachment(fileName, resource);
            }


            // Only MessagingException, MailSendException and IOException become false; any other
            // runtime exception from sending reaches the caller.
            javaMailSender.send(mimeMessage);

        } catch (MessagingException e) {
            e.printStackTrace();
            logger.error("sendMail MessagingException: " + e);
            return false;
        } catch (MailSendException e) {
            e.printStackTrace();
            logger.error("sendMail MailSendException: " + e);
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            logger.error("sendMail IOException: " + e);
            return false;
        }

        return true;
    }

    /**
     * 原生方法实现邮件自动发送
     *
     * @param javaMailSender
     * @param text 邮件内容
     * @param subject 邮件标题
     * @param location 上传文件地址
     * @param emailAddress 接受人邮件地址
     * @param type 是否HTML格式(true为HTML,false为文本)
     */
    public static Boolean sendMailOrigin(JavaMailSender javaMailSender, String text,
            String subject, String location, String[] emailAddress, Boolean type) {

        // The message comes from the sender itself, so the caller needs no prior setup.
        MimeMessage mimeMessage = javaMailSender.createMimeMessage();
        Properties props = new Properties();

        try {
            try (InputStream in = MailUtils.class.getResourceAsStream("/mail.properties")) {
                props.load(in);
            }
            String from = props.get("mail.smtp.from") + "";

            // true turns on multipart mode, which addAttachment needs, and UTF-8 sets the encoding
            // of subject and body.
            MimeMessageHelper mimeMessageHelper = new MimeMessageHelper(mimeMessage, true, "UTF-8");
            mimeMessageHelper.setFrom(from);
            mimeMessageHelper.setTo(emailAddress); // 邮件接收人
            mimeMessageHelper.setSubject(subject); // 邮件主题

            // 此处，html + text (html可以是text)
            // 发送HTML消息，true表示为附加HTML
            if (type) {
                mimeMessageHelper.setText(text, true);
            } else {
                mimeMessageHelper.setText(text, false);
            }

            // 如果附件地址不为空
            if (null != location && !"".equals(location.trim())) {
                String fileName = StringUtils.getFilename(location); // 附件名称
                File f = new File(location);
                FileSystemResource resource = new FileSystemResource(f);
                mimeMessageHelper.addAttachment(fileName, resource); // 添加邮件附件
            } else {
                logger.info("no attachment");
            }

            // 发送邮件
            javaMailSender.send(mimeMessage);

        } catch (MessagingException | MailSendException | IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
