/*
 * Sends mail through MailUtils to a GreenMail SMTP server on a free local port and inspects what
 * arrives. Each test builds a JavaMailSenderImpl pointed at that port. sendMail takes a message
 * and helper prepared by the caller, while sendMailOrigin builds its own. The checks cover the
 * fixed sender, subject, recipients, HTML or plain body, an optional file attachment, refusal of
 * bad input, and defaults for empty text and subject.
 */
package org.melvilia.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.mail.Address;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;

/**
 * 邮件发送, 对端为本机上的 GreenMail
 */
class MailUtilsTest {

    /**
     * dynamicPort takes any free port; the message counts checked in each test assume the mailbox
     * holds only that test's mail.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());

    private JavaMailSenderImpl sender() {
        JavaMailSenderImpl sender = new JavaMailSenderImpl();
        sender.setHost("127.0.0.1");
        sender.setPort(greenMail.getSmtp().getPort());
        return sender;
    }

    @Test
    void sendsHtmlWithAttachmentToTwoAddresses(@TempDir Path dir) throws Exception {
        Path file = Files.write(dir.resolve("report.txt"), "result: ok".getBytes(StandardCharsets.UTF_8));
        JavaMailSenderImpl sender = sender();
        MimeMessage message = sender.createMimeMessage();
        // Multipart mode is on so that an attachment can follow the body part.
        MimeMessageHelper helper = new MimeMessageHelper(message, true, "UTF-8");

        // The final true marks the text as HTML, and the file path is attached under its file
        // name.
        assertTrue(MailUtils.sendMail(sender, message, helper, "<b>通过</b>", "测试报告", file.toString(),
                new String[] {"a@example.com", "b@example.com"}, true));

        MimeMessage[] received = greenMail.getReceivedMessages();
        // Two messages arrive, one delivery per recipient, and each lists both addresses in its
        // header.
        assertEquals(2, received.length);
        MimeMessage mail = received[0];
        assertEquals("beacon@example.com", mail.getFrom()[0].toString());
        assertEquals("测试报告", mail.getSubject());
        Address[] to = mail.getAllRecipients();
        assertEquals("a@example.com,b@example.com", to[0] + "," + to[1]);
        String body = GreenMailUtil.getBody(mail);
        assertTrue(body.contains("text/html") && body.contains("report.txt"), body);
        Multipart parts = (Multipart) mail.getContent();
        // The body is part 0 and the attachment is part 1, which keeps its file name and content.
        assertEquals("report.txt", parts.getBodyPart(1).getFileName());
        assertEquals("result: ok", GreenMailUtil.getBody(parts.getBodyPart(1)));
    }

    @Test
    void sendsPlainTextWithoutAttachment() throws Exception {
        // false sends plain text, and an empty attachment path adds no part, leaving a single body
        // part.
        assertTrue(MailUtils.sendMailOrigin(sender(), "plain text", "subject", "", new String[] {"c@example.com"}, false));
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertEquals("beacon@example.com", mail.getFrom()[0].toString());
        assertEquals("subject", mail.getSubject());
        assertEquals("c@example.com", mail.getAllRecipients()[0].toString());
        Multipart parts = (Multipart) mail.getContent();
        assertEquals(1, parts.getCount());
        assertTrue(GreenMailUtil.getBody(mail).contains("plain text"));
        assertTrue(GreenMailUtil.getBody(mail).contains("text/plain"));
        // A blank recipient and a missing attachment file both return false without sending, so
        // the count below stays at 1.
        assertFalse(MailUtils.sendMailOrigin(sender(), "x", "s", "", new String[] {""}, false));
        assertFalse(MailUtils.sendMailOrigin(sender(), "x", "s", "/no/such/file.txt", new String[] {"c@example.com"}, false));
        assertEquals(1, greenMail.getReceivedMessages().length);
        // A null attachment path behaves like an empty one, and the mail is sent.
        assertTrue(MailUtils.sendMailOrigin(sender(), "no attachment", "s", null, new String[] {"e@example.com"}, false));
        assertEquals(2, greenMail.getReceivedMessages().length);
    }

    @Test
    void fillsDefaultSubjectAndText() throws Exception {
        JavaMailSenderImpl sender = sender();
        MimeMessage message = sender.createMimeMessage();
        // Empty text and a null subject are replaced by a default subject and the text Default
        // Content.
        assertTrue(MailUtils.sendMail(sender, message, new MimeMessageHelper(message, true, "UTF-8"), "", null, null,
                new String[] {"d@example.com"}, false));
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertEquals("Beancon自动发送邮件", mail.getSubject());
        assertTrue(GreenMailUtil.getBody(mail).contains("Default Content"));
    }
}
